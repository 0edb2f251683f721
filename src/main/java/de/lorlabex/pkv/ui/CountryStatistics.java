/*
 * A window that shows per-country figures in one table, with an overview tab first and then one
 * tab per own-account person loaded from storage. Only one JTable exists, inside one JScrollPane,
 * and select moves that pane into whichever tab panel is chosen. It then replaces the table model
 * with one built by the data provider for that tab's person, or for null on the overview tab. The
 * refreshing flag keeps select from running during construction and while a reload is still queued
 * on the event thread.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.IStorage;
import de.lorlabex.pkv.model.Person;
import de.lorlabex.pkv.model.StorageManager;
import de.lorlabex.pkv.ui.base.BaseFrame;
import de.lorlabex.pkv.ui.base.ControlFactory;
import de.lorlabex.pkv.ui.base.NumberCellRenderer;
import de.lorlabex.pkv.ui.base.UIUtilities;
import de.lorlabex.pkv.ui.statistics.CountryStatisticsDataProvider;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SpringLayout;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class CountryStatistics extends BaseFrame
{
    private static final long serialVersionUID = 1L;
    
    private JTable table;
    private JTabbedPane tabbedPane;
    private JScrollPane scrollPane;
    /**
     * Maps each user tab panel to its person; the overview panel is never a key, so lookups for it
     * yield null.
     */
    private final Map<JPanel, Person> personPanel = new HashMap<JPanel, Person>();
    /**
     * Starts true so the change event fired when initialize adds the first tab is ignored; in
     * designer mode it stays true and no tab ever loads data.
     */
    private boolean refreshing = true;
    private JPanel pnlOverview;
    
    public CountryStatistics()
    {
        initialize();
        
        if (UIUtilities.isDesignerMode())
            return;
        
        refreshing = false;
        loadData();
    }

    private void loadData()
    {
        IStorage<Person> personStorage = StorageManager.getDefault().getStorage(Person.class);
        // The condition and the ORDER BY clause go to the storage as one string, so user tabs
        // follow the overview in username order.
        List<Person> users = personStorage.get("IsOwnAccount=1 " + "ORDER BY Username");
        
        for (Person user : users)
        {
            JPanel pnlUser = new JPanel();
            pnlUser.setBorder(new EmptyBorder(5, 5, 5, 5));
            tabbedPane.addTab(Messages.getString("CountryStatistics.User") + user.getUsername(), pnlUser);
            pnlUser.setLayout(new BorderLayout(0, 0));
            personPanel.put(pnlUser, user);
        }
        
        // Runs with refreshing already false, so this is what fills the table for the first time.
        select(pnlOverview);
    }
    
    /**
     * A new provider is built per load; a null user is passed for the overview tab.
     */
    private TableModel getTableModel(Person user)
    {
        CountryStatisticsDataProvider provider = new CountryStatisticsDataProvider();
        return provider.getCountryStatisticsTableModel(user);
    }

    private void initialize()
    {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Messages.getString("CountryStatistics.Title"));
        setBounds(100, 100, 608, 533);
        
        SpringLayout sl_p = new SpringLayout();
        JPanel p = new JPanel(sl_p);
        getContentPane().add(p);
        
        tabbedPane = new JTabbedPane();
        // Insets the tabs by 5 pixels on each side; SOUTH and EAST use -5 because they are
        // measured back from the panel's far edges.
        sl_p.putConstraint(SpringLayout.NORTH, tabbedPane, 5, SpringLayout.NORTH, p);
        sl_p.putConstraint(SpringLayout.WEST, tabbedPane, 5, SpringLayout.WEST, p);
        sl_p.putConstraint(SpringLayout.SOUTH, tabbedPane, -5, SpringLayout.SOUTH, p);
        sl_p.putConstraint(SpringLayout.EAST, tabbedPane, -5, SpringLayout.EAST, p);
        tabbedPane.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                select((JTabbedPane) e.getSource());
            }
        });
        
        pnlOverview = new JPanel();
        pnlOverview.setBorder(new EmptyBorder(5, 5, 5, 5));
        tabbedPane.addTab(Messages.getString("CountryStatistics.Overview"), pnlOverview);
        pnlOverview.setLayout(new BorderLayout(0, 0));
        
        // The scroll pane starts in the overview panel and is later moved from panel to panel by
        // select.
        scrollPane = new JScrollPane();
        pnlOverview.add(scrollPane);
        
        table = ControlFactory.createJTable();
        scrollPane.setViewportView(table);
        p.add(tabbedPane);
    }
    
    protected void select(JTabbedPane source)
    {
        // The cast holds because every tab added here is a JPanel.
        select((JPanel) source.getSelectedComponent());
    }
    
    protected void select(JPanel selectedPanel)
    {
        // A selection that arrives while a reload is pending is dropped whole, so the scroll pane
        // stays in the panel it was last moved to.
        if (refreshing)
            return;
        
        refreshing = true;
        
        // Emptying the table first keeps the previous tab's rows from showing in the new tab while
        // the new model is built.
        table.setModel(new DefaultTableModel());
        // Adding a component to a new parent takes it out of its old one, so the single table
        // follows the selection into this panel's centre.
        selectedPanel.add(scrollPane);
        
        // The model is built in a later event-queue task, so the emptied table and the moved pane
        // can repaint before the data work runs.
        EventQueue.invokeLater(new Runnable()
        {
            
            @Override
            public void run()
            {
                Person p = null;
                
                if (personPanel.containsKey(selectedPanel))
                {
                    p = personPanel.get(selectedPanel);
                    System.out.println(p.getUsername());
                }
                
                table.setModel(getTableModel(p));
                
                TableColumnModel colModel = table.getColumnModel();
                // Column settings are applied again after every setModel because the columns come
                // from the new model; this needs at least seven columns, with the odd columns 1, 3
                // and 5 getting NumberCellRenderer(1, 0) and the even columns 2, 4 and 6 getting
                // NumberCellRenderer(1, 2).
                colModel.getColumn(0).setPreferredWidth(200);
                colModel.getColumn(1).setCellRenderer(new NumberCellRenderer(1, 0));
                colModel.getColumn(2).setCellRenderer(new NumberCellRenderer(1, 2));
                colModel.getColumn(3).setCellRenderer(new NumberCellRenderer(1, 0));
                colModel.getColumn(4).setCellRenderer(new NumberCellRenderer(1, 2));
                colModel.getColumn(5).setCellRenderer(new NumberCellRenderer(1, 0));
                colModel.getColumn(6).setCellRenderer(new NumberCellRenderer(1, 2));
                
                // The flag is cleared only once the new model is in place, so the next tab change
                // can start a reload.
                refreshing = false;
            }
        });
        
    }
}
