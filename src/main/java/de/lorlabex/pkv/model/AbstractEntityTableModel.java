/*
 * Swing table model base over a list of entities. Subclasses fill description with name/class
 * pairs, one per column. add and remove change the list and fire the matching row events, so
 * attached tables refresh.
 */
package de.lorlabex.pkv.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractEntityTableModel<T> extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	protected List<T> items;
	protected List<EntityDescription> description;

	/**
	 * The list is kept as given, so changes made to it elsewhere are not announced to the table.
	 */
	public AbstractEntityTableModel(List<T> items) {
		this.items = items;
		this.description = new ArrayList<EntityDescription>();
	}

	public int getColumnCount() {
		return description.size();
	}

	public int getRowCount() {
		return items.size();
	}

	@Override
	public int findColumn(String columnName) {
		for (int i = 0; i < description.size(); i++) {
			if (description.get(i).getName().equals(columnName)) {
				return i;
			}
		}
		// The fallback compares against getColumnName, which this class overrides with the same
		// names, so an unknown name ends as -1.
		return super.findColumn(columnName);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return description.get(columnIndex).getFieldClass();
	}

	@Override
	public String getColumnName(int column) {
		return description.get(column).getName();
	}

	/**
	 * Returns the row count after adding, so the new row is at the returned value minus one.
	 */
	public int add(T item) {
		items.add(item);
		int index = items.size();
		// Example: adding to 3 rows makes the index 4 and fires an insert of row 3.
		fireTableRowsInserted(index - 1, index - 1);
		return index;
	}

	public void remove(int index) {
		items.remove(index);
		fireTableRowsDeleted(index, index);
	}
}
