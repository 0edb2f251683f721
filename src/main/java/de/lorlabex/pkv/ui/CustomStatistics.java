/*
 * A window where the user types a query into a three-row text area and runs it with a button, with
 * the result shown in a table. performQuery first empties the table and only passes on text that
 * begins with "select " in any case. It hands that text to
 * ResultSetTableModelFactory.executeQuery, and the returned model replaces the empty one. A
 * rejected query, or any exception thrown while running it, is reported in a message dialog with
 * the query or the exception text.
 */
package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.Environment;
import de.lorlabex.pkv.ui.base.BaseFrame;
import de.lorlabex.pkv.ui.base.ControlFactory;
import de.lorlabex.pkv.ui.statistics.ResultSetTableModelFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class CustomStatistics extends BaseFrame
{
    private static final long serialVersionUID = 1L;
    
    private JTable table;
    private JTextArea txtQueryString;
    private JScrollPane spTable;
    
    public CustomStatistics()
    {
        initialize();
    }
    
    private void initialize()
    {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Messages.getString("CustomStatistics.Title"));
        setBounds(100, 100, 608, 533);
        
        JPanel pnlQuery = new JPanel();
        pnlQuery.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(pnlQuery, BorderLayout.NORTH);
        pnlQuery.setLayout(new BorderLayout(0, 0));
        
        JScrollPane spQueryString = new JScrollPane();
        pnlQuery.add(spQueryString, BorderLayout.CENTER);
        
        txtQueryString = new JTextArea();
        txtQueryString.setRows(3);
        spQueryString.setViewportView(txtQueryString);
        
        JPanel pnlButton = new JPanel();
        // The button sits east of the query field, so the text area takes the rest of the width.
        pnlQuery.add(pnlButton, BorderLayout.EAST);
        
        JButton btnQuery = new JButton(Messages.getString("CustomStatistics.Execute"));
        btnQuery.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                performQuery();
            }
        });
        
        pnlButton.add(btnQuery);
        
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(panel, BorderLayout.CENTER);
        panel.setLayout(new BorderLayout(0, 0));
        
        spTable = new JScrollPane();
        panel.add(spTable);
        
        table = ControlFactory.createJTable();
        spTable.setViewportView(table);
    }
    
    protected void performQuery()
    {
        // Clearing comes before the check and the query, so a rejected or failed query leaves an
        // empty table instead of the previous result.
        table.setModel(new DefaultTableModel());
        
        try
        {
            String query = txtQueryString.getText();
            
            // The test is on the raw lowercased text: "SELECT name FROM x" passes, but " select
            // name" with a leading space or "select\nname" with a line break right after the
            // keyword is refused.
            if (!query.toLowerCase().startsWith("select "))
            {
                JOptionPane.showMessageDialog(this,
                        Messages.getString("CustomStatistics.OnlySelectStatements") + Environment.lineSeparator + query);
                return;
            }
            
            // Any exception from running the query, or from building its model, falls through to
            // the catch below, and the table stays empty.
            table.setModel(ResultSetTableModelFactory.executeQuery(query));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Shows the exception's toString, which includes its class name, under a localized
            // heading.
            JOptionPane.showMessageDialog(this, Messages.getString("CustomStatistics.CouldNotProcess") + Environment.lineSeparator + e.toString());
        }
    }
}
