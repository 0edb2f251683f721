/*
 * Modal dialog that lists stored Persons in a table beside an HTML details pane. Each search,
 * including the one with a null string run when the window opens, reloads liPerson from storage
 * and wraps it in a new PersonTableModel. Every handler treats the selected row index as an index
 * into liPerson. Selecting a row shows its details, and a double click opens PersonEditor and
 * stores the person when the editor returns OK. The buttons add a person, remove one that no
 * Transfer refers to, or log the chosen one; the choose button is visible only when the dialog is
 * built as selectable.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.ButtonStyle;
import de.lorlabex.ButtonType;
import de.lorlabex.pkv.Environment;
import de.lorlabex.pkv.model.Address;
import de.lorlabex.pkv.model.IStorage;
import de.lorlabex.pkv.model.Person;
import de.lorlabex.pkv.model.PersonTableModel;
import de.lorlabex.pkv.model.StorageManager;
import de.lorlabex.pkv.model.Transfer;
import de.lorlabex.pkv.ui.base.BaseDialog;
import de.lorlabex.pkv.ui.base.ControlFactory;
import de.lorlabex.pkv.ui.base.SearchField;
import de.lorlabex.pkv.ui.base.SearchFieldChangeListener;
import de.lorlabex.pkv.ui.base.UIUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PersonManagement extends BaseDialog implements SearchFieldChangeListener
{

    private static final long serialVersionUID = 1L;
    private SearchField searchField;
    private JTable table;
    /**
     * Result of the last search; each handler reads row i as liPerson.get(i).
     */
    private List<Person> liPerson;
    /**
     * Replaced on every search; additions, removals and row updates are reported to the table
     * through it.
     */
    private PersonTableModel model;
    private JTextPane textPane;
    private JButton btnChoose;

    public PersonManagement()
    {
        this(false);
    }

    public PersonManagement(boolean selectable)
    {
        // Builds the components before the modal flag and the choose button's visibility are set,
        // because btnChoose is created there.
        initializeComponents();
        setModal(true);

        // In designer mode the constructor returns here, so btnChoose keeps the default visibility
        // it had when created.
        if (UIUtilities.isDesignerMode())
            return;

        if (selectable)
        {
            btnChoose.setVisible(true);
        } else
        {
            btnChoose.setVisible(false);
        }
    }

    private void clicked()
    {

        int index = table.getSelectedRow();

        // getSelectedRow gives -1 when no row is selected, and then no details are shown.
        if (index < 0)
            return;

        Person person = liPerson.get(index);

        System.out.println(String.format("Selection changed, Index: %d, User: %s", index, person.getUsername()));

        this.select(person);
    }

    private void doubleClicked()
    {
        int index = table.getSelectedRow();

        if (index < 0)
            return;

        Person person = liPerson.get(index);

        // The editor is modal, so setVisible blocks here until the editor hides itself, and its
        // result is ready on the next line.
        PersonEditor personEditor = new PersonEditor(this, person);
        personEditor.setVisible(true);

        if (personEditor.getDialogResult() == DIALOGRESULT_OK)
        {
            // The editor changes the person only in memory; it is stored here, then its row is
            // repainted and the details pane is rebuilt.
            StorageManager.getDefault().getStorage(Person.class).save(person);
            model.fireTableRowsUpdated(index, index);
            this.select(person);
        }
    }

    /**
     * Fills the details template with fontName and fontSize from the dialog font, the person's
     * Username and Name, the default address rendered through its own template, and Details.
     */
    private void select(Person person)
    {
        String template = Messages.getString("PersonManagement.detailsTemplate");

        Map<String, String> valueMap = new HashMap<>();

        valueMap.put("fontName", this.getFont().getFamily());
        valueMap.put("fontSize", "" + this.getFont().getSize());

        valueMap.put("Username", person.getUsername());
        valueMap.put("Name", person.getName());

        // Addresse...
        String addressTemplate = Messages.getString("PersonManagement.addressTemplate");
        Address a = person.getDefaultAddress();

        Map<String, String> addressMap = new HashMap<>();

        // Without a default address, all five address keys map to null before the address template
        // is filled.
        addressMap.put("City", a != null ? a.getCity() : null);
        addressMap.put("State", a != null ? a.getState() : null);
        addressMap.put("Street", a != null ? a.getStreet() : null);
        addressMap.put("Country", a != null ? a.getCountry() : null);
        addressMap.put("Zip", a != null ? a.getZip() : null);

        valueMap.put("Address", UIUtilities.parseTemplate(addressTemplate, addressMap));

        // Details
        StringBuilder sbDetails = new StringBuilder();

        // The date-added format string gets the creation date, formatted in the default locale's
        // default date style.
        sbDetails.append(String.format(Messages.getString("PersonManagement.Details.DateAdded"),
                DateFormat.getDateInstance().format(person.getCreated())));

        // The own-account text goes on a second line only for own accounts, so Details holds one
        // or two lines.
        if (person.isOwnAccount())
        {
            sbDetails.append(Environment.lineSeparator).append(Messages.getString("PersonManagement.OwnAccount"));
        }

        valueMap.put("Details", sbDetails.toString());

        // The pane's content type is text/html, so the filled template is shown as HTML.
        textPane.setText(UIUtilities.parseTemplate(template, valueMap));
        textPane.repaint();

    }

    private void addPerson()
    {
        Person person = new Person();

        PersonEditor personEditor = new PersonEditor(this, person);
        personEditor.setVisible(true);

        if (personEditor.getDialogResult() == DIALOGRESULT_OK)
        {
            // The returned value is one above the row selected next; for example, a return of 5
            // selects row 4.
            int index = this.model.add(person);
            index--;
            this.table.setRowSelectionInterval(index, index);

            // Called directly because the selection listener fires only when the selection
            // actually changes, which does not happen if that row was already selected.
            this.clicked();
        }

    }

    private void removeUser()
    {
        int index = table.getSelectedRow();

        if (index < 0)
            return;

        Person p = liPerson.get(index);

        IStorage<Transfer> transferStorage = StorageManager.getDefault().getStorage(Transfer.class);

        // A person that any Transfer references as user or partner is kept. For id 7 the query is
        // User_ID=7 OR Partner_ID=7, and any hit shows the in-use message and stops.
        if (transferStorage.get("User_ID=" + p.getId() + " OR Partner_ID=" + p.getId()).size() > 0)
        {
            JOptionPane.showMessageDialog(this, Messages.getString("PersonManagement.PersonInUse"));
            return;
        }

        // Removal goes through the model, which owns the table rows.
        if (JOptionPane.showConfirmDialog(this, Messages.getString("PersonManagement.ConfirmRemoveMessage"),
                Messages.getString("PersonManagement.ConfirmRemoveTitle"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            model.remove(index);
    }

    private void choose()
    {
        int index = table.getSelectedRow();

        if (index < 0)
            return;

        Person person = liPerson.get(index);

        System.out.println(String.format("Choose person %s", person.getUsername()));
    }

    private void initializeComponents()
    {

        // The first search runs when the window opens, not in the constructor, so the table is
        // filled only once the dialog is shown.
        this.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(WindowEvent e)
            {
                newSearchRequest(null);

            }
        });
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setBounds(120, 120, 684, 403);

        setTitle(Messages.getString("PersonManagement.Title"));
        JPanel contentPane = new JPanel();
        contentPane.setBorder(null);
        contentPane.setLayout(new BorderLayout(0, 0));
        setContentPane(contentPane);
        {
            JSplitPane splitPane = new JSplitPane();
            splitPane.setBorder(null);
            // The list side starts 250 pixels wide.
            splitPane.setDividerLocation(250);
            contentPane.add(splitPane, BorderLayout.CENTER);
            JPanel pnlList = new JPanel();
            splitPane.setLeftComponent(pnlList);
            pnlList.setLayout(new BorderLayout(0, 0));
            JScrollPane scrollPane = new JScrollPane();
            pnlList.add(scrollPane);
            {
                table = ControlFactory.createJTable();
                // With single selection, getSelectedRow names the one row that each handler acts
                // on.
                table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                table.addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mouseClicked(MouseEvent e)
                    {
                        // By the second click the row is already selected, so doubleClicked finds
                        // it through getSelectedRow.
                        if (e.getClickCount() == 2)
                        {
                            doubleClicked();
                        }
                    }
                });
                table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
                {
                    @Override
                    public void valueChanged(ListSelectionEvent e)
                    {
                        // Intermediate events, such as during a drag, are skipped so the details
                        // are built once for the final selection.
                        if (e.getValueIsAdjusting())
                            return;

                        clicked();
                    }
                });
                {
                    scrollPane.setViewportView(table);
                }
            }

            JPanel pnlButtonBar = new JPanel();
            pnlList.add(pnlButtonBar, BorderLayout.SOUTH);
            pnlButtonBar.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
            JButton btnRemove = new JButton(Messages.getString("btnRemove.text"));
            btnRemove.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    removeUser();
                }
            });
            ButtonStyle.setButtonStyle(btnRemove, ButtonType.square);
            pnlButtonBar.add(btnRemove);

            JButton btnAdd = new JButton(Messages.getString("btnAdd.text"));
            btnAdd.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    addPerson();
                }
            });
            ButtonStyle.setButtonStyle(btnAdd, ButtonType.square);
            pnlButtonBar.add(btnAdd);
            {
                searchField = ControlFactory.createSearchField();
                pnlList.add(searchField, BorderLayout.NORTH);
                searchField.addSearchFieldChangeListener(this);
            }
            JPanel pnlDetails = new JPanel();
            splitPane.setRightComponent(pnlDetails);
            pnlDetails.setBorder(null);
            pnlDetails.setLayout(new BorderLayout(0, 0));
            {

                JPanel panel = new JPanel();
                pnlDetails.add(panel, BorderLayout.CENTER);
                SpringLayout sl_panel = new SpringLayout();
                panel.setLayout(sl_panel);
                {
                    textPane = new JTextPane();
                    sl_panel.putConstraint(SpringLayout.SOUTH, textPane, -10, SpringLayout.SOUTH, panel);
                    sl_panel.putConstraint(SpringLayout.EAST, textPane, -10, SpringLayout.EAST, panel);
                    textPane.setEditable(false);
                    textPane.setText("");
                    sl_panel.putConstraint(SpringLayout.NORTH, textPane, 10, SpringLayout.NORTH, panel);
                    sl_panel.putConstraint(SpringLayout.WEST, textPane, 10, SpringLayout.WEST, panel);
                    // The pane takes the panel background and has no border, so the read-only
                    // details look like part of the panel.
                    textPane.setBackground(UIManager.getColor("Panel.background"));
                    textPane.setBorder(null);
                    textPane.setContentType("text/html");
                    panel.add(textPane);
                }

            }

            JPanel pnlChoose = new JPanel();
            FlowLayout flowLayout = (FlowLayout) pnlChoose.getLayout();
            flowLayout.setAlignment(FlowLayout.RIGHT);
            pnlDetails.add(pnlChoose, BorderLayout.SOUTH);

            btnChoose = new JButton(Messages.getString("PersonManagement.btnNewButton.text"));
            btnChoose.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    choose();
                }
            });
            pnlChoose.add(btnChoose);
        }

    }

    @Override
    public void newSearchRequest(String searchString)
    {
        // Replacing both liPerson and the model here makes row indexes from an earlier result
        // invalid.
        liPerson = StorageManager.getDefault().getStorage(Person.class).getByFulltextSearch(searchString);
        model = new PersonTableModel(liPerson);
        table.setModel(model);
        // Selecting row 0 fires the selection listener, which fills the details; on an empty
        // result the pane keeps its previous text.
        if (liPerson.size() > 0)
            table.getSelectionModel().setSelectionInterval(0, 0);
    }
}
