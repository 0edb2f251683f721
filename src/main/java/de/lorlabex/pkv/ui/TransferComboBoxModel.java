package de.lorlabex.pkv.ui;

import de.lorlabex.pkv.model.Transfer;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * The entries and the selection are the Transfers of items, which the combo box shows by their
 * transferId. The given Vector is used as is, not copied.
 */
public class TransferComboBoxModel extends DefaultComboBoxModel
{

    private static final long serialVersionUID = 1L;
    private final Vector<Transfer> items;
    private Transfer selectedObject;

    public TransferComboBoxModel(Vector<Transfer> items)
    {
        super();
        this.items = items;
    }

    @Override
    public Object getElementAt(int index)
    {
        if (index >= 0 && index < items.size())
            return items.get(index);
        else
            return null;
    }

    @Override
    public int getSize()
    {
        return items.size();
    }

    @Override
    public void setSelectedItem(Object anObject)
    {
        // A null value, or one that matches no entry, clears the selection.
        this.selectedObject = null;
        // A Transfer is matched by id, and the instance from items is selected instead of the
        // passed one.
        if (anObject instanceof Transfer)
        {
            Transfer transfer = (Transfer) anObject;

            for (Transfer item : items)
            {
                if (item.getId() == transfer.getId())
                {
                    this.selectedObject = item;
                    // Tells the listeners of the changed selection.
                    super.setSelectedItem(item);
                    return;
                }
            }
            super.setSelectedItem(anObject);
        } else if (anObject instanceof String)
        {
            // A String is matched against transferId, as the list shows.
            String transferId = (String) anObject;

            for (Transfer item : items)
            {
                if (item.getTransferId().equals(transferId))
                {
                    this.selectedObject = item;
                    super.setSelectedItem(item);
                    return;
                }
            }
            super.setSelectedItem(anObject);
        } else
            super.setSelectedItem(anObject);
    }

    @Override
    public Object getSelectedItem()
    {
        // Only a matched Transfer is returned; while none is selected, this is null.
        if (this.selectedObject != null)
            return this.selectedObject;
        else
            return null;
    }
}
