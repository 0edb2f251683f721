package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.Person;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * Shows usernames as list entries, while the selection is kept as the matching Person from items.
 */
public class PersonComboBoxModel extends DefaultComboBoxModel {

	private static final long serialVersionUID = 1L;

	private final Vector<Person> items;
	private Person selectedObject;
	
	public PersonComboBoxModel(Vector<Person> items) {
		this.items = items;
	}

	@Override
	public Object getElementAt(int index) {
		if (index >= 0 && index < items.size())
			return items.get(index).getUsername();
		else
			return null;
	}

	@Override
	public int getSize() {
		return items.size();
	}

	@Override
	public void setSelectedItem(Object anObject) {
		if (anObject instanceof Person){
			Person p = (Person)anObject;
			for (Person person : items) {
				if (person.getId() == p.getId()) {
					selectedObject = person;
					return;
				}
			}
			super.setSelectedItem(anObject);
		} else if (anObject instanceof String) {
			String p = (String)anObject;
			for (Person person : items) {
				if (person.getUsername().equals(p)) {
					selectedObject = person;
					return;
				}
			}
			super.setSelectedItem(anObject);
		}
		else
			super.setSelectedItem(anObject);
	}

	@Override
	public Object getSelectedItem() {
		// Returns null until a value matching an entry in items has been set.
		if (selectedObject != null) {
			return selectedObject;
		} else {
			return null;
		}
	}
}
