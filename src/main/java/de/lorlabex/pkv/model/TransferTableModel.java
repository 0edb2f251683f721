/*
 * Lists transfers by transfer id, partner, received date, days and sent flag, plus the user's name
 * unless the model is built for one user. Adding a row saves the transfer, then links and saves
 * each of its cards. Removing a row unlinks and saves the cards, deletes the transfer and then
 * drops the row.
 */
package de.lorlabex.pkv.model;

import java.util.Date;
import java.util.List;

public class TransferTableModel extends AbstractEntityTableModel<Transfer> {
    private static final long serialVersionUID = 1L;

    public TransferTableModel(List<Transfer> list, boolean oneUser) {
        super(list);
        // Transfer ID, Partner, DateReceived, Days, Sent, User
        description.add(new EntityDescription(Messages.getString("TransferTableModel.Transfer-ID"), String.class)); //$NON-NLS-1$
        description.add(new EntityDescription(Messages.getString("TransferTableModel.Partner"), String.class)); //$NON-NLS-1$
        description.add(new EntityDescription(Messages.getString("TransferTableModel.DateReceived"), Date.class)); //$NON-NLS-1$
        description.add(new EntityDescription(Messages.getString("TransferTableModel.Days"), Integer.class)); //$NON-NLS-1$
        description.add(new EntityDescription(Messages.getString("TransferTableModel.Sent"), Boolean.class)); //$NON-NLS-1$
        // With oneUser true only five columns are described, so column 5, the user, is left out.
        if (!oneUser) {
            description.add(new EntityDescription(Messages.getString("TransferTableModel.User"), String.class)); //$NON-NLS-1$
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
        case 0:
            return items.get(rowIndex).getTransferId();
        // Partner and user show the username, or null when the reference is missing.
        case 1:
            Person pa = items.get(rowIndex).getPartner();
            if (pa != null) {
                return pa.getUsername();
            }
            break;
        case 2:
            return items.get(rowIndex).getDateReceived();
        case 3:
            return items.get(rowIndex).getDays();
        case 4:
            return items.get(rowIndex).isSent();
        case 5:
            Person p = items.get(rowIndex).getUser();
            if (p != null) {
                return p.getUsername();
            }
            break;
        }
        return null;
    }

    @Override
    public int add(Transfer item) {
        // Saving first gives a new transfer its generated id, and it throws on SQL failure, so
        // cards are saved and the row added only for a stored transfer.
        StorageManager.getDefault().getStorage(Transfer.class).save(item);

        IStorage<Card> cardStorage = StorageManager.getDefault().getStorage(Card.class);
        for (Card c : item.getCards()) {
            c.setTransfer(item);
            cardStorage.save(c);
        }

        return super.add(item);
    }

    @Override
    public void remove(int index) {
        Transfer transfer = items.get(index);

        IStorage<Card> cardStorage = StorageManager.getDefault().getStorage(Card.class);
        for (Card c : transfer.getCards()) {
            // The cards are unlinked and kept, not deleted, before their transfer is removed.
            c.setTransfer(null);
            cardStorage.save(c);
        }

        StorageManager.getDefault().getStorage(Transfer.class).delete(transfer);
        super.remove(index);
    }

}
