/*
 * Modal dialog that edits one Person. The constructor copies the person's username, name, two
 * flags and addresses into the form. Save copies the typed values back only after the username
 * passes two checks: it must be free among stored Persons and non-empty. Address edits take a
 * separate path: the embedded AddressList calls the listener methods at the end of the class,
 * which write each added, changed or removed Address to storage at once and update the person's
 * address list. The window close button and the cancel button both end in cancel.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.Address;
import de.lorlabex.pkv.model.IStorage;
import de.lorlabex.pkv.model.Person;
import de.lorlabex.pkv.model.StorageManager;
import de.lorlabex.pkv.ui.base.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

/**
 * Implements AddressListListener so that edits in its own address list come back to it through the
 * four callback methods.
 */
public class PersonEditor extends BaseDialog implements AddressListListener {

    private static final long serialVersionUID = 1L;

    /**
     * The caller's Person object itself; save and the callbacks write into it, so the caller sees
     * the changes in the object it passed in.
     */
    private final Person person;
    /**
     * Holds the last username query result; each getUsernameOK call refills it.
     */
    private List<Person> liPerson;

    private AddressList addressList;
    private JTextField txtUsername;
    private JTextField txtName;
    private JCheckBox chkOwnAccount;
    private JCheckBox chkDeleted;

    public PersonEditor(final Window owner, final Person person)
    {
        super(owner);

        // Must run first, because it creates the text fields, check boxes and addressList that the
        // following statements fill.
        initializeComponents();

        this.person = person;

        this.txtUsername.setText(this.person.getUsername());
        this.txtName.setText(this.person.getName());
        this.chkOwnAccount.setSelected(this.person.isOwnAccount());
        this.chkDeleted.setSelected(person.isDeleted());

        // The list is filled with the person's addresses before the default is marked, so
        // setDefault runs on a list that already holds them.
        this.addressList.addAddresses(person.getAddresses());
        this.addressList.setDefault(person.getDefaultAddress());

    }

    /**
     * Returns true only when no other stored Person has the entered username. The query result,
     * without the edited person itself, is kept in liPerson.
     */
    private Boolean getUsernameOK()
    {
        // Hochkommas verdoppeln, damit die Eingabe die Abfrage nicht verändern kann
        liPerson = StorageManager.getDefault().getStorage(Person.class).get("Username = '"+ txtUsername.getText().replace("'", "''") +"'");
        // The storage hands out its cached instances, so the edited person is found by identity.
        liPerson.remove(person);
        // Example: if the query returns only the edited person, removing it leaves size 0 and the
        // name counts as free; if another Person already has the name, one entry stays and the
        // result is false.
        if (liPerson.size() == 0)
        {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Übernimmt die Eingaben in die Person, sofern der Benutzername gültig ist
     */
    private void save()
    {
        // The uniqueness check runs before the empty check, so an empty username gets the
        // duplicate message if a stored Person also has an empty username.
        if (getUsernameOK())
        {
            // Only the length is tested, so a username of spaces passes.
            if (txtUsername.getText().length() != 0)
            {
                // Only the in-memory person is updated here. The caller stores it after reading
                // DIALOGRESULT_OK.
                person.setUsername(txtUsername.getText());
                person.setName(txtName.getText());
                person.setOwnAccount(chkOwnAccount.isSelected());
                person.setDeleted(chkDeleted.isSelected());
                // DIALOGRESULT_OK tells the caller that the input was accepted; hiding the dialog
                // returns control to it.
                setDialogResult(DIALOGRESULT_OK);
                this.setVisible(false);

            }
            else {
                // DIALOGRESULT_CANCEL is set, and the dialog stays open so the user can correct the
                // input.
                setDialogResult(DIALOGRESULT_CANCEL);
                JOptionPane.showMessageDialog(null, "Sie müssen einen Benutzernamen eingeben", "Fehler - Benutzername fehlt", JOptionPane.WARNING_MESSAGE);
                // The user stays in the open modal dialog, and the person keeps its old values.
                this.setVisible(true);
            }
        }
        else{
            // A username held by another Person leaves the person unchanged and the dialog open,
            // as in the empty case.
            setDialogResult(DIALOGRESULT_CANCEL);
            JOptionPane.showMessageDialog(null,"Dieser User ist schon in der Datenbank vorhanden","Fehler - User schon vorhanden" ,JOptionPane.WARNING_MESSAGE);
            this.setVisible(true);
        }
    }


    /**
     * Discards the edit with DIALOGRESULT_CANCEL. Typed values are never copied to the person.
     * Addresses already saved through addAddress are deleted only when the person's id is 0.
     */
    private void cancel()
    {
        IStorage<Address> addressStorage = StorageManager.getDefault().getStorage(Address.class);

        // This list includes the addresses added during this edit, because addAddress appends each
        // new address to it.
        for (Address a : person.getAddresses())
        {
            // addAddress set the edited person as owner, so this reads that person's id for each
            // address added here.
            if (a.getPerson().getId() == 0)
                addressStorage.delete(a);
        }

        setDialogResult(DIALOGRESULT_CANCEL);
        this.setVisible(false);
    }

    private void initializeComponents()
    {
        // Application modal, so a caller's setVisible(true) blocks until save or cancel hides the
        // dialog; PersonManagement reads the dialog result right after that call.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // After windowClosing has run cancel, the dialog is disposed, not only hidden.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Closing the window cancels, as the cancel button does.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                cancel();
            }
        });
        setTitle(Messages.getString("PersonEditor.Title"));
        setBounds(100, 100, 640, 350);
        JPanel contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        contentPane.setLayout(new BorderLayout(0, 0));

        JPanel panel = new JPanel();
        contentPane.add(panel);

        SpringLayout sl_panel = new SpringLayout();
        panel.setLayout(sl_panel);

        this.txtUsername = new JTextField(10);
        sl_panel.putConstraint(SpringLayout.WEST, this.txtUsername, 20, SpringLayout.WEST, panel);
        panel.add(this.txtUsername);

        JLabel lblName = new JLabel(Messages.getString("PersonEditor.Name"));

        sl_panel.putConstraint(SpringLayout.NORTH, lblName, 8, SpringLayout.NORTH, panel);
        // The name column starts 5 pixels right of the username field and shares the top offset of
        // 8 with lblUsername.
        sl_panel.putConstraint(SpringLayout.WEST, lblName, 5, SpringLayout.EAST, this.txtUsername);
        panel.add(lblName);

        JLabel lblAccount = new JLabel(Messages.getString("PersonEditor.PostcrossingCom"));
        sl_panel.putConstraint(SpringLayout.NORTH, lblAccount, 0, SpringLayout.NORTH, lblName);
        sl_panel.putConstraint(SpringLayout.WEST, lblAccount, 126, SpringLayout.EAST, lblName);
        panel.add(lblAccount);

        JLabel lblAddresses = new JLabel(Messages.getString("PersonEditor.Address"));
        sl_panel.putConstraint(SpringLayout.NORTH, lblAddresses, 6, SpringLayout.SOUTH, this.txtUsername);
        panel.add(lblAddresses);

        this.txtName = new JTextField();
        sl_panel.putConstraint(SpringLayout.NORTH, this.txtName, 6, SpringLayout.SOUTH, lblName);
        sl_panel.putConstraint(SpringLayout.WEST, this.txtName, 10, SpringLayout.WEST, lblName);
        // The field runs from 10 to 144 pixels right of lblName's west edge, a width of 134
        // pixels.
        sl_panel.putConstraint(SpringLayout.EAST, this.txtName, 144, SpringLayout.WEST, lblName);
        panel.add(this.txtName);

        this.txtName.setColumns(10);

        this.chkOwnAccount = new JCheckBox(Messages.getString("PersonEditor.OwnAccount"));
        sl_panel.putConstraint(SpringLayout.NORTH, this.chkOwnAccount, 5, SpringLayout.SOUTH, lblAccount);
        sl_panel.putConstraint(SpringLayout.WEST, this.chkOwnAccount, 10, SpringLayout.WEST, lblAccount);
        panel.add(this.chkOwnAccount);

        this.chkDeleted = new JCheckBox(Messages.getString("PersonEditor.IsDeleted"));
        // chkDeleted is placed 27 pixels below the panel top, not tied to chkOwnAccount's vertical
        // position.
        sl_panel.putConstraint(SpringLayout.NORTH, this.chkDeleted, 27, SpringLayout.NORTH, panel);
        sl_panel.putConstraint(SpringLayout.WEST, this.chkDeleted, 6, SpringLayout.EAST, this.chkOwnAccount);
        panel.add(this.chkDeleted);

        JLabel lblUsername = new JLabel(Messages.getString("PersonEditor.Username"));
        // Example: lblUsername's west edge is 10 from the panel, so the field's east edge lands at
        // 154 and, with its west edge at 20, the field is 134 pixels wide.
        sl_panel.putConstraint(SpringLayout.EAST, this.txtUsername, 144, SpringLayout.WEST, lblUsername);
        sl_panel.putConstraint(SpringLayout.WEST, lblAddresses, 0, SpringLayout.WEST, lblUsername);
        sl_panel.putConstraint(SpringLayout.NORTH, lblUsername, 8, SpringLayout.NORTH, panel);
        sl_panel.putConstraint(SpringLayout.NORTH, this.txtUsername, 6, SpringLayout.SOUTH, lblUsername);
        sl_panel.putConstraint(SpringLayout.WEST, lblUsername, 10, SpringLayout.WEST, panel);
        panel.add(lblUsername);

        this.addressList = new AddressList();
        // This registration is what sends every list edit to the four callbacks below.
        this.addressList.addAddressListListener(this);

        sl_panel.putConstraint(SpringLayout.NORTH, this.addressList, 6, SpringLayout.SOUTH,lblAddresses);
        sl_panel.putConstraint(SpringLayout.WEST, this.addressList, 20, SpringLayout.WEST, panel);
        // The negative offsets keep the list 10 pixels inside the panel's bottom and right edges,
        // so it grows and shrinks with the dialog.
        sl_panel.putConstraint(SpringLayout.SOUTH, this.addressList, -10, SpringLayout.SOUTH,panel);
        sl_panel.putConstraint(SpringLayout.EAST, this.addressList, -10, SpringLayout.EAST,panel);
        panel.add(this.addressList);

        JPanel pnlButton = new JPanel();
        contentPane.add(pnlButton, BorderLayout.SOUTH);
        pnlButton.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        JButton btnSave = new JButton(Messages.getString("PersonEditor.Save"));
        btnSave.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                save();
            }
        });
        pnlButton.add(btnSave);
        JButton btnCancel = new JButton(Messages.getString("PersonEditor.Cancel"));
        btnCancel.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }
        });
        pnlButton.add(btnCancel);

    }

    @Override
    public void defaultAddressChanged(Address defaultAddress)
    {
        // Only the in-memory person changes; this callback writes nothing to storage.
        person.setDefaultAddress(defaultAddress);
    }

    @Override
    public void addAddress(Address newAddress)
    {
        // The owner is set before the save, so the stored Address points to this person and cancel
        // can check that person's id through getPerson.
        newAddress.setPerson(person);

        StorageManager.getDefault().getStorage(Address.class).save(newAddress);

        // Added to the person's list after storing, so cancel finds it when it walks the
        // addresses.
        person.getAddresses().add(newAddress);
    }

    @Override
    public void removeAddress(Address address)
    {
        // The address leaves the list and storage at once, and cancel does not bring it back.
        person.getAddresses().remove(address);
        StorageManager.getDefault().getStorage(Address.class).delete(address);
    }

    @Override
    public void changeAddress(Address address)
    {
        // The change is stored immediately, whether the dialog later ends with save or cancel.
        StorageManager.getDefault().getStorage(Address.class).save(address);
    }
}
