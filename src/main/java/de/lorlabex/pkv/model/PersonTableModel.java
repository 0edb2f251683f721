/*
 * Shows persons as username, name and the country of their default address, and keeps the database
 * in step with row changes. Adding a row saves the person first; removing one deletes its
 * addresses, then the person, then the row.
 */
package de.lorlabex.pkv.model;

import java.util.List;

public class PersonTableModel extends AbstractEntityTableModel<Person> {
    private static final long serialVersionUID = 1L;

    public PersonTableModel(List<Person> list) {
        super(list);
        // Username, Name, Country
        description.add(new EntityDescription(Messages.getString("PersonTableModel.User"), String.class)); //$NON-NLS-1$
        description.add(new EntityDescription(Messages.getString("PersonTableModel.Name"), String.class)); //$NON-NLS-1$
        description.add(new EntityDescription(Messages.getString("PersonTableModel.Country"), String.class)); //$NON-NLS-1$
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
        case 0:
            return items.get(rowIndex).getUsername();
        case 1:
            return items.get(rowIndex).getName();
        // Country comes from the default address only. Without one, the break falls through to
        // null, as does any unknown column.
        case 2:
            Address a = items.get(rowIndex).getDefaultAddress();
            if (a != null) {
                return a.getCountry();
            }
            break;
        }
        return null;
    }

    @Override
    public int add(Person item) {
        // save throws on SQL failure, so the row is only added once the person is stored.
        StorageManager.getDefault().getStorage(Person.class).save(item);
        return super.add(item);
    }

    @Override
    public void remove(int index) {
        Person person = items.get(index);
        IStorage<Address> addressStorage = StorageManager.getDefault().getStorage(Address.class);
        for (Address a : person.getAddresses()) {
            addressStorage.delete(a);
        }
        StorageManager.getDefault().getStorage(Person.class).delete(person);
        super.remove(index);
    }

}
