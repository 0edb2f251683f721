/*
 * A window that lists expired items per person, with an overview tab and one tab per own-account
 * person read from storage. A single table in a single scroll pane is moved into whichever tab is
 * selected. Its model is rebuilt by ExpiredStatisticsDataProvider for that tab's person, or for
 * null on the overview. A refreshing flag turns selection into a no-op during construction and
 * while a reload is waiting on the event queue.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.IStorage;
import de.lorlabex.pkv.model.Person;
import de.lorlabex.pkv.model.StorageManager;
import de.lorlabex.pkv.ui.base.BaseFrame;
import de.lorlabex.pkv.ui.base.ControlFactory;
import de.lorlabex.pkv.ui.base.UIUtilities;
import de.lorlabex.pkv.ui.statistics.ExpiredStatisticsDataProvider;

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

public class ExpiredStatistics extends BaseFrame
{
    private static final long serialVersionUID = 1L;
    
    private JTable table;
    private JTabbedPane tabbedPane;
    private JScrollPane scrollPane;
    /**
     * Links each user tab to its person; because the overview panel is missing from this map, its
     * lookup gives null.
     */
    private final Map<JPanel, Person> personPanel = new HashMap<JPanel, Person>();
    /**
     * True until the constructor finishes building the tabs, so the first tab insertion does not
     * trigger a load; designer mode never clears it.
     */
    private boolean refreshing = true;
    private JPanel pnlOverview;
    
    public ExpiredStatistics()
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
        // Only persons with IsOwnAccount=1 get a tab, and they are sorted by username.
        List<Person> users = personStorage.get("IsOwnAccount=1 " + "ORDER BY Username");
        
        for (Person user : users)
        {
            JPanel pnlUser = new JPanel();
            pnlUser.setBorder(new EmptyBorder(5, 5, 5, 5));
            tabbedPane.addTab(Messages.getString("ExpiredStatistics.User") + user.getUsername(), pnlUser);
            pnlUser.setLayout(new BorderLayout(0, 0));
            personPanel.put(pnlUser, user);
        }
        
        // First real load, for the overview; refreshing is false here.
        select(pnlOverview);
    }
    
    private TableModel getTableModel(Person user)
    {
        ExpiredStatisticsDataProvider provider = new ExpiredStatisticsDataProvider();
        // Always passes false as the second provider argument; a null user stands for the
        // overview.
        return provider.getExpiredStatisticsTableModel(user, false);
    }

    private void initialize()
    {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Messages.getString("ExpiredStatistics.Title"));
        setBounds(100, 100, 608, 533);
        
        SpringLayout sl_p = new SpringLayout();
        JPanel p = new JPanel(sl_p);
        getContentPane().add(p);
        
        tabbedPane = new JTabbedPane();
        // The NORTH and WEST constraints are +5 and the SOUTH and EAST ones are -5, giving the tab
        // pane a 5-pixel margin inside the panel.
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
        tabbedPane.addTab(Messages.getString("ExpiredStatistics.Overview"), pnlOverview);
        pnlOverview.setLayout(new BorderLayout(0, 0));
        
        scrollPane = new JScrollPane();
        pnlOverview.add(scrollPane);
        
        table = ControlFactory.createJTable();
        scrollPane.setViewportView(table);
        p.add(tabbedPane);
    }
    
    protected void select(JTabbedPane source)
    {
        // Every tab component is a JPanel, so the cast holds.
        select((JPanel) source.getSelectedComponent());
    }
    
    protected void select(JPanel selectedPanel)
    {
        // While a load is queued, further selections are ignored, including the step that moves
        // the scroll pane.
        if (refreshing)
            return;
        
        refreshing = true;
        
        // An empty model hides the old rows at once, before the new data arrives.
        table.setModel(new DefaultTableModel());
        // Re-adding the scroll pane to the chosen panel detaches it from the panel that held it.
        selectedPanel.add(scrollPane);
        
        // The data load is deferred to a later event so the cleared, moved table can paint first.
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
                // Widths are set again per load since a new model brings new columns; at least two
                // columns are needed, column 0 being narrow at 10 and column 1 wide at 400.
                colModel.getColumn(0).setPreferredWidth(10);
                colModel.getColumn(1).setPreferredWidth(400);
                
                // Only here does select accept requests again.
                refreshing = false;
            }
        });
        
    }
}
