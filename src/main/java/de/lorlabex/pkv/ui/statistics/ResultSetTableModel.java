/*
 * Exposes a JDBC result set as a Swing table model whose cells are read on demand by moving the
 * result set's cursor. The constructor moves to the last row to find the row count, then records
 * each column's name and Java class from the metadata. Because getValueAt jumps to rows with
 * absolute positioning on every call, the result set must be scrollable and must stay open while
 * the table uses it.
 */
package de.lorlabex.pkv.ui.statistics;

import de.lorlabex.pkv.model.EntityDescription;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class ResultSetTableModel extends DefaultTableModel {
    private static final long serialVersionUID = 1L;

    private final ResultSet resultSet;
    private final Vector<EntityDescription> entityDescription;
    private final int rowCount;

    public ResultSetTableModel(ResultSet resultSet) throws SQLException,
            ClassNotFoundException {
        this.resultSet = resultSet;

        // the row number of the last row is the total row count
        resultSet.last();
        // The row count comes from the row number of the last row. For an empty result set there
        // is no current row, so getRow returns 0.
        this.rowCount = resultSet.getRow();


        ResultSetMetaData resultSetMetaData = resultSet.getMetaData();

        entityDescription = new Vector<EntityDescription>();

        for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {

            // Class.forName loads the column's reported class name, so an unloadable class makes
            // the constructor throw ClassNotFoundException.
            entityDescription.add(new EntityDescription(resultSetMetaData
                    .getColumnName(i), Class.forName(resultSetMetaData
                    .getColumnClassName(i))));

        }

    }

    @Override
    public int getRowCount() {
        return this.rowCount;
    }

    @Override
    public int getColumnCount() {
        return entityDescription.size();
    }

    public String getColumnName(int column) {
        // Out-of-range indices yield null instead of an exception.
        if (column >= entityDescription.size() || column < 0) {
            return null;
        }
        return entityDescription.get(column).getName();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex >= entityDescription.size() || columnIndex < 0) {
            return null;
        }
        return entityDescription.get(columnIndex).getFieldClass();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        try {
            // Table indices start at 0 and JDBC indices start at 1, so table row 0, column 2 reads
            // result-set row 1, column 3.
            this.resultSet.absolute(rowIndex + 1);

            return this.resultSet.getObject(columnIndex + 1);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

    }
}
