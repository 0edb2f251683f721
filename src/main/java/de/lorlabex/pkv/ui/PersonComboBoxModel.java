package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.Person;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * The entries are the Persons of items, which the combo box shows by their usernames; a Person or
 * username selects the matching entry.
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
			return items.get(index);
		else
			return null;
	}

	@Override
	public int getSize() {
		return items.size();
	}

	@Override
	public void setSelectedItem(Object anObject) {
		// A null value, or one that matches no entry, clears the selection.
		selectedObject = null;
		if (anObject instanceof Person){
			Person p = (Person)anObject;
			for (Person person : items) {
				if (person.getId() == p.getId()) {
					selectedObject = person;
					// Tells the listeners of the changed selection.
					super.setSelectedItem(person);
					return;
				}
			}
			super.setSelectedItem(anObject);
		} else if (anObject instanceof String) {
			String username = (String)anObject;
			for (Person person : items) {
				if (person.getUsername().equals(username)) {
					selectedObject = person;
					super.setSelectedItem(person);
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
		// Returns null while no value matching an entry in items is selected.
		if (selectedObject != null) {
			return selectedObject;
		} else {
			return null;
		}
	}
}
