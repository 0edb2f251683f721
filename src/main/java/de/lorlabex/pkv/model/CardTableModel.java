/*
 * Card table with two columns, the default image's file name and the keywords. The model also
 * persists: add saves the card before the row is inserted, and remove deletes the card's images
 * and then the card before the row is dropped.
 */
package de.lorlabex.pkv.model;

import java.util.List;

public class CardTableModel extends AbstractEntityTableModel<Card> {

	private static final long serialVersionUID = 1L;


	public CardTableModel(List<Card> list) {
		super(list);

		description.add(new EntityDescription(Messages.getString("CardTableModel.Image"), String.class));
		description.add(new EntityDescription(Messages.getString("CardTableModel.Keywords"), String.class));
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case 0:
			// Image
			Image i = items.get(rowIndex).getDefaultImage();
			// A card without a default image shows null in this column.
			if (i != null) {
				return i.getFilename();
			} else {
				return null;
			}
		case 1:
			return items.get(rowIndex).getKeywords();
		}
		return null;
	}

	@Override
	public int add(Card item) {
		// super.add runs only after save returns, so a save that throws adds no row.
		StorageManager.getDefault().getStorage(Card.class).save(item);
		return super.add(item);
	}

	@Override
	public void remove(int index) {
		Card card = items.get(index);
		IStorage<Image> imageStorage = StorageManager.getDefault().getStorage(
				Image.class);
		for (Image i : card.getImages()) {
			// The images are deleted before the card row, and the table row is dropped last.
			imageStorage.delete(i);
		}
		StorageManager.getDefault().getStorage(Card.class).delete(card);
		super.remove(index);
	}

}
