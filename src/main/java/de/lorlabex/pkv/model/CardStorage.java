/*
 * Stores Card entities in the Card table on top of DatabaseStorage and its ID-keyed itemCache.
 * save writes the card row and then saves each of the card's images through the Image storage. get
 * rebuilds cards from rows and takes their images from ImageStorage.cardMap. It picks the default
 * image by the Image_ID column and groups each new card by transfer ID in transferMap.
 */
package de.lorlabex.pkv.model;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CardStorage extends DatabaseStorage<Card> {

	public CardStorage(IStorageManager storageManager) {
		super(storageManager);
	}

	/**
	 * Keyed by Transfer_ID as getInt reads it, so cards without a transfer are under 0. Filled
	 * only when get builds a new card.
	 */
	public Map<Integer, Vector<Card>> transferMap = new HashMap<Integer, Vector<Card>>();

	@Override
	public Card save(Card object) {
		try {
			object.setModifiedToNow();
			PreparedStatement ps;
			if (object.getId() == 0) {
				ps = getInsert();
			} else {
				ps = getUpdate();
			}

			// A missing default image or transfer is bound as SQL NULL, which get reads back as 0.
			ps.setString(1, object.getKeywords());
			if (object.getDefaultImage() == null) {
				ps.setString(2, null);
			} else {
				ps.setInt(2, object.getDefaultImage().getId());
			}
			if (object.getTransfer() == null) {
				ps.setString(3, null);
			} else {
				ps.setInt(3, object.getTransfer().getId());
			}

			ps.setDate(4, new Date(object.getCreated().getTime()));
			ps.setDate(5, new Date(object.getModified().getTime()));

			if (object.getId() == 0) {
				// Object is new. Add to database
				object.setId(executeStatement(ps));
				// The insert's executeStatement result was taken as the new ID, and the card is
				// cached under it.
				itemCache.put(object.getId(), object);
			} else {
				// Object already in database. Update.
				ps.setInt(6, object.getId());
				// Parameter 6, set just before, is the WHERE ID=? of the update, after the five
				// column values.
				executeStatement(ps);

			}

			// Images are saved after the card row, so a new card already has its ID by then. If an
			// image save fails, the card row stays written.
			IStorage<Image> imageStorage = storageManager
					.getStorage(Image.class);
			for (Image i : object.getImages()) {
				imageStorage.save(i);
			}
			return object;

		} catch (SQLException e) {
			// The caller must not take the card for saved, for example add its table row.
			throw new RuntimeException(e);
		}
	}

	/**
	 * filter is appended after WHERE as raw SQL; null or empty reads the whole table.
	 */
	public List<Card> get(final String filter) {
		List<Card> result = new ArrayList<Card>();

		try (Statement sta = storageManager.getConnection().createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
			IStorage<Image> imageStorage = storageManager
					.getStorage(Image.class);

			String stmt = "select * from " + getTableName() + " "; //$NON-NLS-1$ //$NON-NLS-2$
			if (filter != null && filter.length() > 0) {
				stmt += " where " + filter; //$NON-NLS-1$
			}

			ResultSet rs = sta.executeQuery(stmt);
			while (rs.next()) {
				int id = rs.getInt("ID");        //$NON-NLS-1$
				Date modified = rs.getDate("Modified");     //$NON-NLS-1$
				Card c = null;
				if (itemCache.containsKey(id)) {
					c = itemCache.get(id);
				}

				if (c == null) {
					c = new Card();
					c.setId(rs.getInt("ID"));       //$NON-NLS-1$
					c.setKeywords(rs.getString("Keywords")); //$NON-NLS-1$
					c.setCreated(rs.getDate("Created"));        //$NON-NLS-1$
					c.setModified(modified);

					// cardMap is only read here. If images were not loaded first, the card starts
					// with no images and keeps them that way, since cached cards are not rebuilt.
					List<Image> imageList = ((ImageStorage) imageStorage).cardMap
					.get(c.getId());
					if (imageList != null) {
						// The images are copied into the card's own list, so later changes to the
						// map's list do not show here.
						c.getImages().addAll(imageList);
					}

					// A NULL Image_ID reads as 0, which the check skips. Example: Image_ID 7 with
					// images 5 and 7 makes image 7 the default.
					int defaultImage = rs.getInt("Image_ID");   //$NON-NLS-1$
					for (Image image : c.getImages()) {
						// Each image gets a back reference to this card instance.
						image.setCard(c);
						if (defaultImage != 0 && image.getId() == defaultImage) {
							c.setDefaultImage(image);
						}
					}
					// A NULL Transfer_ID reads as 0, so cards without a transfer collect under key
					// 0.
					int transferId = rs.getInt("Transfer_ID"); //$NON-NLS-1$
					if (!transferMap.containsKey(transferId)) {
						transferMap.put(transferId, new Vector<Card>());
					}
					transferMap.get(transferId).add(c);

					itemCache.put(id, c);
				}
				result.add(c);
			}

			rs.close();

		} catch (SQLException e) {
			// On error an empty list is returned, but cards built before the error stay in
			// itemCache and transferMap.
			e.printStackTrace();
			result.clear();
		}

		return result;
	}

	@Override
	protected String getCreateTableStatement() {
		// IDs start at 1, which keeps 0 as the "not yet saved" marker in save.
		return "CREATE TABLE " + getTableName() + " (" +                                                              //$NON-NLS-1$ //$NON-NLS-2$
		"ID integer not null  PRIMARY KEY GENERATED ALWAYS AS IDENTITY  (START WITH 1, INCREMENT BY 1), " +         //$NON-NLS-1$
		"Keywords varchar(100)," +                                                                                                               //$NON-NLS-1$
		"Image_ID int," +                                                                                                                        //$NON-NLS-1$
		"Transfer_ID int, " +                                                                                                                    //$NON-NLS-1$
		"Created date, " +                                                                                                                      //$NON-NLS-1$
		"Modified date)";                                                                                                                       //$NON-NLS-1$

	}

	@Override
	protected String getTableName() {
		return Card.class.getSimpleName();
	}

	@Override
	protected PreparedStatement prepareInsert() throws SQLException {
		return storageManager.getConnection().prepareStatement(
				"INSERT INTO " + getTableName() +                                         //$NON-NLS-1$
				" (Keywords, Image_ID, Transfer_ID, Created, Modified) VALUES (?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS); //$NON-NLS-1$
	}

	@Override
	protected PreparedStatement prepareUpdate() throws SQLException {
		// The parameter order must match save: five column values as 1 to 5, then the ID as 6.
		return storageManager.getConnection().prepareStatement(
				"UPDATE " + getTableName() + " SET " +                                      //$NON-NLS-1$ //$NON-NLS-2$
				"Keywords = ?, Image_ID=?, Transfer_ID=?, Created=?, Modified=? " +                              //$NON-NLS-1$
				"WHERE ID=?", Statement.RETURN_GENERATED_KEYS);                                                    //$NON-NLS-1$
	}

}
