/*
 * Stores Transfer objects in a database table and rebuilds them from query rows, sharing one
 * instance per id through the inherited itemCache. save binds every field for an insert or update
 * and writes absent references and dates as SQL NULL. get(String) and getByFulltextSearch read
 * rows into transfers. They resolve user, partner and partner address through their storages by
 * id, and take cards from CardStorage's transferMap, which must already hold them.
 * getFulltextQuery returns only the IDs of matching transfers, while getByFulltextSearch runs the
 * same joins and search to fetch whole rows in one query.
 */
package de.lorlabex.pkv.model;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TransferStorage extends DatabaseStorage<Transfer> {
	public TransferStorage(IStorageManager storageManager) {
		super(storageManager);
	}

	/**
	 * A new transfer (id 0) is inserted, given the generated id and cached; any other is updated
	 * by id. Cards are not written here.
	 */
	@Override
	public Transfer save(Transfer object) {
		try {
			object.setModifiedToNow();
			PreparedStatement ps;
			if(object.getId() == 0) {
				ps = getInsert();
			} else {
				ps = getUpdate();
			}

			// Parameters 1 to 15 follow prepareInsert's column order and prepareUpdate's SET list;
			// parameter 16 fills WHERE ID, and only for an update.
			if(object.getParentId() == null) {
				ps.setString(1, null);
			} else {
				ps.setString(1, object.getParentId());
			}
			ps.setString(2, object.getTransferId());
			ps.setBoolean(3, object.isSent());
			ps.setBoolean(4, object.isPrivateSwap());
			// Each missing reference is bound as SQL NULL. When read back, getInt turns that NULL
			// into 0 before getById is called.
			if(object.getUser() == null) {
				ps.setString(5, null);
			} else {
				ps.setInt(5, object.getUser().getId());
			}
			if(object.getPartner() == null) {
				ps.setString(6, null);
			} else {
				ps.setInt(6, object.getPartner().getId());
			}
			if(object.getAddressOfPartner() == null) {
				ps.setString(7, null);
			} else {
				ps.setInt(7, object.getAddressOfPartner().getId());
			}
			ps.setString(8, object.getTag());
			ps.setString(9, object.getRelated());
			// Optional dates become NULL; dates that are set keep only their date part in the DATE
			// columns.
			if(object.getDateSent() == null) {
				ps.setString(10, null);
			} else {
				ps.setDate(10, new java.sql.Date(object.getDateSent().getTime()));
			}
			if(object.getDateReceived() == null) {
				ps.setString(11, null);
			} else {
				ps.setDate(11, new java.sql.Date(object.getDateReceived().getTime()));
			}
			if(object.getDateExpired() == null) {
				ps.setString(12, null);
			} else {
				ps.setDate(12, new java.sql.Date(object.getDateExpired().getTime()));
			}
			ps.setString(13, object.getComment());
			// Created and modified are bound unchecked, so getCreated must not return null here.
			ps.setDate(14, new java.sql.Date(object.getCreated().getTime()));
			ps.setDate(15, new java.sql.Date(object.getModified().getTime()));

			if(object.getId() == 0) {
				object.setId(executeStatement(ps));
				itemCache.put(object.getId(), object);
			} else {
				ps.setInt(16, object.getId());
				executeStatement(ps);
			}
		} catch (SQLException e) {
			// The caller must not take the transfer for saved, for example add its table row.
			throw new RuntimeException(e);
		}
		return object;
	}

	/**
	 * filter is SQL condition text placed unchanged after WHERE; null or empty reads the whole
	 * table. Rows come back in the order the database yields them, and an SQLException gives an
	 * empty list.
	 */
	@Override
	public List<Transfer> get(String filter) {
		List<Transfer> result = new ArrayList<Transfer>();
		try (Statement sta = storageManager.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
		    // The storages are fetched once per call rather than per row. The card storage must be
		    // a CardStorage for the cast below to work.
		    IStorage<Person> personStorage = storageManager.getStorage(Person.class);
			IStorage<Card> cardStorage = storageManager.getStorage(Card.class);
			IStorage<Address> addressStorage = storageManager.getStorage(Address.class);
			String stmt = new StringBuilder("select * from ").append(getTableName()).append(" ").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			if(filter != null && filter.length() > 0) {
				stmt = new StringBuilder(stmt).append(" where ").append(filter).toString(); //$NON-NLS-1$
			}

			ResultSet rs = sta.executeQuery(stmt);
			int i = 0;
			while(rs.next()) {
			    int id = rs.getInt("ID"); //$NON-NLS-1$
			    Date modified = rs.getDate("Modified"); //$NON-NLS-1$

				Transfer t = null;
				// A cached transfer is reused as it is, so this row's columns, user, partner and
				// cards are not reread for it.
				if (itemCache.containsKey(id)) {
				    t = itemCache.get(id);
				}

				if(t == null) {
					t = new Transfer();
				    t.setId(id);
					t.setParentId(rs.getString("Parent_ID")); //$NON-NLS-1$
					t.setTransferId(rs.getString("Transfer_ID")); //$NON-NLS-1$
					t.setSent(rs.getBoolean("IsSent")); //$NON-NLS-1$
					t.setPrivateSwap(rs.getBoolean("IsPrivateSwap")); //$NON-NLS-1$
					// getById is called even for a NULL column, which getInt reads as 0; the
					// result then depends on the person and address storages.
					t.setUser(personStorage.getById(rs.getInt("User_ID"))); //$NON-NLS-1$
					t.setPartner(personStorage.getById(rs.getInt("Partner_ID"))); //$NON-NLS-1$
					t.setAddressOfPartner(addressStorage.getById(rs.getInt("Partner_Address_ID"))); //$NON-NLS-1$
					t.setTag(rs.getString("Tag")); //$NON-NLS-1$
					t.setRelated(rs.getString("Related")); //$NON-NLS-1$
					t.setDateSent(rs.getDate("DateSent")); //$NON-NLS-1$
					t.setDateReceived(rs.getDate("DateReceived")); //$NON-NLS-1$
					t.setDateExpired(rs.getDate("DateExpired")); //$NON-NLS-1$
					t.setComment(rs.getString("Comment")); //$NON-NLS-1$
					t.setCreated(rs.getDate("Created")); //$NON-NLS-1$
					t.setModified(modified);

					// transferMap is read, not queried: cards for this id must already be loaded
					// there, otherwise the new transfer starts with none from it.
					List<Card> cardList = ((CardStorage) cardStorage).transferMap.get(t.getId());
					if(cardList != null) {
						t.getCards().addAll(cardList);
					}

					itemCache.put(id, t);
				}

				result.add(t);
				
				// The check uses i before it is incremented, so a line is printed at rows 1, 101,
				// 201 and so on, each showing the new count.
				if(i++ % 100 == 0) {
					System.out.println(new StringBuilder("transfer ").append(i).toString()); //$NON-NLS-1$
				}
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
			result.clear();
		}

		return result;
	}

	/**
	 * Column order and types match the insert and update statements. IDs start at 1, so 0 never
	 * names a stored row, which save relies on.
	 */
	@Override
	protected String getCreateTableStatement() {
		return new StringBuilder("CREATE TABLE ").append(getTableName()).append(" (") //$NON-NLS-1$ //$NON-NLS-2$
		.append("ID integer not null  PRIMARY KEY GENERATED ALWAYS AS IDENTITY  (START WITH 1, INCREMENT BY 1), ") //$NON-NLS-1$
		.append("Parent_ID varchar(15),") //$NON-NLS-1$
		.append("Transfer_ID varchar(15),") //$NON-NLS-1$
		.append("IsSent smallint,") //$NON-NLS-1$
		.append("IsPrivateSwap smallint,") //$NON-NLS-1$
		.append("User_ID int, ") //$NON-NLS-1$
		.append("Partner_ID int, ") //$NON-NLS-1$
		.append("Partner_Address_ID int, ") //$NON-NLS-1$
		.append("Tag varchar(200), ") //$NON-NLS-1$
		.append("Related varchar(100), ") //$NON-NLS-1$
		.append("DateSent date,") //$NON-NLS-1$
		.append("DateReceived date, ") //$NON-NLS-1$
		.append("DateExpired date, ") //$NON-NLS-1$
		.append("Comment varchar(2000), ") //$NON-NLS-1$
		.append("Created date, Modified date)").toString(); //$NON-NLS-1$
	}

	/**
	 * The hand-written queries refer to transfer and person in lowercase; they match because
	 * unquoted SQL identifiers are not case sensitive.
	 */
	@Override
	protected String getTableName() {
		return Transfer.class.getSimpleName();
	}

	/**
	 * Returns SQL selecting the IDs of transfers whose own text fields, user, partner or partner
	 * address match. The left joins keep transfers that have no user, partner or address, and
	 * group by t.ID leaves one ID per transfer. A null or empty search selects every transfer id.
	 */
	@Override
	protected String getFulltextQuery(String searchString) {
		String stmt = "select t.ID from transfer t left join person u on u.id = t.user_id left join person p on p.id = t.partner_id left join address a on a.id = t.partner_address_id"; //$NON-NLS-1$
		if(searchString != null && searchString.length() > 0) {
			stmt = new StringBuilder(stmt).append(" where ") //$NON-NLS-1$
					.append(buildSearchString(searchString,
							"t.Transfer_ID", "t.Tag", "t.Comment", "t.Related", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							"u.Username", "u.Name", //$NON-NLS-1$ //$NON-NLS-2$
							"p.Username", "p.Name", "p.Mail", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							"a.Street", "a.City", "a.Zip", "a.State", "a.Country")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					.toString();
		}
		stmt = new StringBuilder(stmt).append(" group by t.ID").toString(); //$NON-NLS-1$

		return stmt;
	}

	/**
	 * Uses the same joins and search as getFulltextQuery, but reads whole transfer rows and builds
	 * them as get(String) does, so no second lookup by id is needed. Failures are printed and give
	 * an empty list.
	 */
	@Override
	public List<Transfer> getByFulltextSearch(String searchString) {
		List<Transfer> result = new ArrayList<Transfer>();
		try (Statement sta = storageManager.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
		    IStorage<Person> personStorage = storageManager.getStorage(Person.class);
			IStorage<Card> cardStorage = storageManager.getStorage(Card.class);
			IStorage<Address> addressStorage = storageManager.getStorage(Address.class);
			// Only transfer columns are selected, so the joined tables serve the search alone.
			String stmt = "select t.ID, t.parent_id, t.transfer_id, t.issent, t.isprivateswap, t.user_id, t.partner_id, t.partner_address_id, t.tag, t.related, t.datesent, t.datereceived, t.dateexpired, t.comment, t.created, t.modified from transfer t left join person u on u.id = t.user_id left join person p on p.id = t.partner_id left join address a on a.id = t.partner_address_id"; //$NON-NLS-1$
			if(searchString != null && searchString.length() > 0) {
				stmt = new StringBuilder(stmt).append(" where ") //$NON-NLS-1$
						.append(buildSearchString(searchString,
								"t.Transfer_ID", "t.Tag", "t.Comment", "t.Related", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
								"u.Username", "u.Name", //$NON-NLS-1$ //$NON-NLS-2$
								"p.Username", "p.Name", "p.Mail", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								"a.Street", "a.City", "a.Zip", "a.State", "a.Country")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						.toString();
			}
			// Every selected column is grouped, because a grouped query may select only grouped
			// columns. This collapses duplicate joined rows into one per transfer.
			stmt = new StringBuilder(stmt).append(" group by t.ID, t.parent_id, t.transfer_id, t.issent, t.isprivateswap, t.user_id, t.partner_id, t.partner_address_id, t.tag, t.related, t.datesent, t.datereceived, t.dateexpired, t.comment, t.created, t.modified").toString(); //$NON-NLS-1$

			ResultSet rs = sta.executeQuery(stmt);
			int i = 0;
			while(rs.next()) {
                // JDBC looks up column names without regard to case, so names such as Modified and
                // Parent_ID find the lowercase columns in the select list.
                int id = rs.getInt("ID"); //$NON-NLS-1$
                Date modified = rs.getDate("Modified"); //$NON-NLS-1$

                Transfer t = null;
                if (itemCache.containsKey(id)) {
                    t = itemCache.get(id);
                }

				if(t == null) {
					t = new Transfer();
                    t.setId(id);
					t.setParentId(rs.getString("Parent_ID")); //$NON-NLS-1$
					t.setTransferId(rs.getString("Transfer_ID")); //$NON-NLS-1$
					t.setSent(rs.getBoolean("IsSent")); //$NON-NLS-1$
					t.setPrivateSwap(rs.getBoolean("IsPrivateSwap")); //$NON-NLS-1$
					t.setUser(personStorage.getById(rs.getInt("User_ID"))); //$NON-NLS-1$
					t.setPartner(personStorage.getById(rs.getInt("Partner_ID"))); //$NON-NLS-1$
					t.setAddressOfPartner(addressStorage.getById(rs.getInt("Partner_Address_ID"))); //$NON-NLS-1$
					t.setTag(rs.getString("Tag")); //$NON-NLS-1$
					t.setRelated(rs.getString("Related")); //$NON-NLS-1$
					t.setDateSent(rs.getDate("DateSent")); //$NON-NLS-1$
					t.setDateReceived(rs.getDate("DateReceived")); //$NON-NLS-1$
					t.setDateExpired(rs.getDate("DateExpired")); //$NON-NLS-1$
					t.setComment(rs.getString("Comment")); //$NON-NLS-1$
                    t.setCreated(rs.getDate("Created")); //$NON-NLS-1$
                    t.setModified(modified);

					Vector<Card> cardList = ((CardStorage) cardStorage).transferMap.get(t.getId());
					if(cardList != null) {
						t.getCards().addAll(cardList);
					}

					itemCache.put(id, t);
				}

				result.add(t);
				
				// Prints the same progress lines as get(String), at rows 1, 101, 201 and so on.
				if(i++ % 100 == 0) {
					System.out.println(new StringBuilder("transfer ").append(i).toString()); //$NON-NLS-1$
				}
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
			result.clear();
		}

		return result;
	}

	/**
	 * RETURN_GENERATED_KEYS asks the driver to expose the generated ID after the insert. The
	 * fifteen placeholders match save's parameters 1 to 15.
	 */
	@Override
	protected PreparedStatement prepareInsert() throws SQLException {
		return storageManager.getConnection()
				.prepareStatement(
						new StringBuilder("INSERT INTO ").append(getTableName()) //$NON-NLS-1$
						.append(" (Parent_ID, Transfer_ID, IsSent, IsPrivateSwap, User_ID, Partner_ID, Partner_Address_ID, Tag, Related, DateSent, DateReceived, DateExpired, Comment, Created, Modified) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)") //$NON-NLS-1$
						.toString(), Statement.RETURN_GENERATED_KEYS);
	}

	/**
	 * Takes sixteen parameters: the fifteen columns in insert order, then the ID of the row to
	 * change.
	 */
	@Override
	protected PreparedStatement prepareUpdate() throws SQLException {
		return storageManager.getConnection()
				.prepareStatement(
						new StringBuilder("UPDATE ").append(getTableName()) //$NON-NLS-1$
						.append(" SET ") //$NON-NLS-1$
						.append("Parent_ID=?,") //$NON-NLS-1$
						.append(" Transfer_ID=?,") //$NON-NLS-1$
						.append(" IsSent=?,") //$NON-NLS-1$
						.append(" IsPrivateSwap=?,") //$NON-NLS-1$
						.append(" User_ID=?,") //$NON-NLS-1$
						.append(" Partner_ID=?,") //$NON-NLS-1$
						.append(" Partner_Address_ID=?,") //$NON-NLS-1$
						.append(" Tag=?,") //$NON-NLS-1$
						.append(" Related=?,") //$NON-NLS-1$
						.append(" DateSent=?,") //$NON-NLS-1$
						.append(" DateReceived=?,") //$NON-NLS-1$
						.append(" DateExpired=?,") //$NON-NLS-1$
						.append(" Comment=?,") //$NON-NLS-1$
						.append(" Created=?,") //$NON-NLS-1$
						.append(" Modified=?") //$NON-NLS-1$
						.append(" WHERE ID=?") //$NON-NLS-1$
						.toString(), Statement.RETURN_GENERATED_KEYS);
	}
}
