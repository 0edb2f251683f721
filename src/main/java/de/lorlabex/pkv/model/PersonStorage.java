/*
 * Stores Person objects in a database table and rebuilds them from query rows, sharing one
 * instance per id through the inherited itemCache. save writes the person row with an insert or
 * update, then saves each of its addresses through the Address storage. get(ResultSet) turns rows
 * into persons and attaches the addresses that AddressStorage has already grouped by person id in
 * personMap. getOwnAccount and getNotOwnAccount split persons by the IsOwnAccount flag using two
 * lazily prepared statements, and getFulltextQuery builds an id query for a text search over
 * person and address fields.
 */
package de.lorlabex.pkv.model;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class PersonStorage extends DatabaseStorage<Person> {
    /**
     * Prepared together with psSelectNotOwnAccount by prepareStatements; it is null until the
     * first getter call, and stays null if preparing it failed.
     */
    private PreparedStatement psSelectOwnAccount;

    private PreparedStatement psSelectNotOwnAccount;

	public PersonStorage(IStorageManager storageManager) {
		super(storageManager);
	}

    /**
     * Either getter prepares both statements on first use, so the connection is only asked for
     * them once a list is wanted.
     */
    private PreparedStatement getSelectOwnAccount() {
        if(psSelectOwnAccount == null) {
            prepareStatements();
        }
        return psSelectOwnAccount;
    }

    private PreparedStatement getSelectNotOwnAccount() {
        if (psSelectNotOwnAccount == null) {
            prepareStatements();
        }
        return psSelectNotOwnAccount;
    }

    /**
     * Prepares both statements in one go. An SQLException is printed and swallowed, so a field
     * whose preparation failed stays null and the next getter call tries again.
     */
    private void prepareStatements() {
        try {
            // IsOwnAccount is a smallint column, so the flag is matched as 1 here and as 0 below;
            // both lists are sorted by Username.
            psSelectOwnAccount = storageManager.getConnection()
                    .prepareStatement(
                            new StringBuilder("SELECT * FROM ").append(getTableName()) //$NON-NLS-1$
                                    .append(" WHERE IsOwnAccount = 1 ORDER BY Username") //$NON-NLS-1$
                                    .toString());
            psSelectNotOwnAccount = storageManager.getConnection()
                    .prepareStatement(
                            new StringBuilder("SELECT * FROM ").append(getTableName()) //$NON-NLS-1$
                                    .append(" WHERE IsOwnAccount = 0 ORDER BY Username") //$NON-NLS-1$
                                    .toString());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Returns the same object it was given. A new person (id 0) is inserted, gets its generated id
	 * and enters itemCache; an existing one is updated by id.
	 */
	@Override
	public Person save(Person object) {
		try {
			object.setModifiedToNow();
			IStorage<Address> addressStorage = storageManager.getStorage(Address.class);
			// A new default address is stored first, so that Address_ID gets its generated id; the
			// loop below stores it again once a new person has its id too.
			if(object.getDefaultAddress() != null && object.getDefaultAddress().getId() == 0) {
				addressStorage.save(object.getDefaultAddress());
			}
			PreparedStatement ps;
			// Id 0 marks an object with no row yet; any other id is taken as an existing row to
			// update.
			if(object.getId() == 0) {
				ps = getInsert();
			} else {
				ps = getUpdate();
			}

			// Indexes 1 to 8 follow the column order of prepareInsert and the SET list of
			// prepareUpdate; index 9 is bound only for an update, where it fills WHERE ID.
			ps.setString(1, object.getUsername());
			ps.setString(2, object.getName());
			ps.setString(3, object.getMail());
			ps.setBoolean(4, object.isOwnAccount());
			ps.setBoolean(5, object.isDeleted());
			if(object.getDefaultAddress() == null) {
				// A missing default address is written as SQL NULL. get reads that back through
				// getInt as 0, which it treats as no default address.
				ps.setString(6, null);
			} else {
				ps.setInt(6, object.getDefaultAddress().getId());
			}
			// getCreated and getModified must be non-null, because getTime is called on them
			// unchecked; the DATE columns keep only the date part.
			ps.setDate(7, new java.sql.Date(object.getCreated().getTime()));
			ps.setDate(8, new java.sql.Date(object.getModified().getTime()));

			if(object.getId() == 0) {
				// executeStatement's result becomes the id. Caching right after the insert lets
				// get hand back this same object for the new row.
				object.setId(executeStatement(ps));
				itemCache.put(object.getId(), object);
			} else {
				ps.setInt(9, object.getId());
				executeStatement(ps);
			}
			
			// This runs for both insert and update, so every save rewrites all addresses in the
			// list.
			for(Address a: object.getAddresses()) {
			    addressStorage.save(a);
			}
		} catch (SQLException e) {
			// The caller must not take the person for saved, for example add its table row.
			throw new RuntimeException(e);
		}
		return object;
	}
	
    /**
     * Returns SQL that selects person IDs. The left join keeps persons without addresses, so their
     * own fields can still match, and group by p.ID folds the one row per address into a single
     * ID: a person with three addresses yields three joined rows but one ID. A null or empty
     * search adds no where clause and selects every person id.
     */
    @Override
    protected String getFulltextQuery(String searchString) {

        String stmt = "select p.ID from person p left join address a on a.person_id = p.id"; //$NON-NLS-1$
        if (searchString != null && searchString.length() > 0) {
            stmt = new StringBuilder(stmt).append(" where ")
                    .append(buildSearchString(searchString,
                            "p.Username", "p.Name", "p.Mail", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "a.Street", "a.City", "a.Zip", "a.State", "a.Country")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    .toString();
        }
        stmt = new StringBuilder(stmt).append(" group by p.ID").toString();

        return stmt;
    }

    /**
     * Maps the own-account rows through get(ResultSet). On SQLException the trace is printed and
     * an empty list is returned, just as for no rows.
     */
    public List<Person> getOwnAccount() {
        try {
            return get(getSelectOwnAccount().executeQuery());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<Person>();
        }
    }

    /**
     * Works like getOwnAccount, for rows with IsOwnAccount 0.
     */
    public List<Person> getNotOwnAccount() {
        try {
            return get(getSelectNotOwnAccount().executeQuery());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<Person>();
        }
    }

	/**
	 * Reads every remaining row of rs into a list in row order; rs is left open for the caller. A
	 * person already in itemCache is returned as cached, without rereading its columns, so newer
	 * column values do not reach a cached object.
	 */
	@SuppressWarnings("boxing")
    public List<Person> get(ResultSet rs) throws SQLException {
	    // Addresses come from the default manager's Address storage, which must be an
	    // AddressStorage for the cast below to work.
	    IStorage<Address> addressStorage = StorageManager.getDefault().getStorage(Address.class);
		List<Person> result = new ArrayList<Person>();
		while(rs.next()) {
            int id = rs.getInt("ID"); //$NON-NLS-1$
            Date modified = rs.getDate("Modified"); //$NON-NLS-1$

            Person p = null;
            if (itemCache.containsKey(id)) {
                p = itemCache.get(id);
            }
            if (p == null) {
                p = new Person();
                p.setId(rs.getInt("ID")); //$NON-NLS-1$
                p.setUsername(rs.getString("Username")); //$NON-NLS-1$
                p.setName(rs.getString("Name")); //$NON-NLS-1$
                p.setMail(rs.getString("Mail")); //$NON-NLS-1$
                p.setOwnAccount(rs.getBoolean("IsOwnAccount")); //$NON-NLS-1$
                p.setDeleted(rs.getBoolean("IsDeleted")); //$NON-NLS-1$
                p.setCreated(rs.getDate("Created")); //$NON-NLS-1$
                p.setModified(modified);

                // personMap is read, not queried: this person's addresses must already be loaded
                // there, otherwise the person starts with no addresses from it.
                List<Address> addressList = ((AddressStorage) addressStorage).personMap.get(p.getId());
                if (addressList != null) {
                    p.getAddresses().addAll(addressList);
                }

                // getInt yields 0 for a NULL Address_ID, so 0 means no default. The loop also
                // points each address back to this person. For example, Address_ID 7 with
                // addresses 5 and 7 makes address 7 the default.
                int defaultAddress = rs.getInt("Address_ID"); //$NON-NLS-1$
                for (Address a : p.getAddresses()) {
                    a.setPerson(p);
                    if (defaultAddress != 0 && a.getId() == defaultAddress) {
                        p.setDefaultAddress(a);
                    }
                }

                itemCache.put(id, p);
            }
			result.add(p);
		}
		return result;
	}
	
	/**
	 * filter is SQL condition text appended unchanged after WHERE; null or empty selects all rows.
	 * Any SQLException is printed and yields an empty list. Closing the Statement at the end of
	 * the try also closes its result set.
	 */
	@Override
	public List<Person> get(String filter) {
		List<Person> result = new ArrayList<Person>();
		try (Statement sta = storageManager.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
			String stmt = new StringBuilder("select * from ").append(getTableName()).toString(); //$NON-NLS-1$
			if(filter != null && filter.length() > 0) {
				stmt = new StringBuilder(stmt).append(" where ").append(filter).toString(); //$NON-NLS-1$
			}
			
			ResultSet rs = sta.executeQuery(stmt);
			
			result = get(rs);
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
			result.clear();
		}
		
		return result;
	}

	/**
	 * The schema matches the insert and update column lists. ID is generated starting at 1, so 0
	 * never names a stored row, which save relies on.
	 */
	@Override
	protected String getCreateTableStatement() {
		return new StringBuilder("CREATE TABLE ").append(getTableName()).append(" (") //$NON-NLS-1$ //$NON-NLS-2$
		.append("ID integer not null  PRIMARY KEY GENERATED ALWAYS AS IDENTITY  (START WITH 1, INCREMENT BY 1), ") //$NON-NLS-1$
		.append("Username varchar(50),") //$NON-NLS-1$
		.append("Name varchar(50),") //$NON-NLS-1$
		.append("Mail varchar(50),") //$NON-NLS-1$
		.append("IsOwnAccount smallint,") //$NON-NLS-1$
		.append("IsDeleted smallint, Address_ID int, Created date, Modified date)").toString(); //$NON-NLS-1$
	}

	@Override
	protected String getTableName() {
		return Person.class.getSimpleName();
	}

	/**
	 * RETURN_GENERATED_KEYS asks the driver to expose the generated ID after the insert.
	 */
	@Override
	protected PreparedStatement prepareInsert() throws SQLException {
		return storageManager.getConnection()
				.prepareStatement(
						new StringBuilder("INSERT INTO ").append(getTableName()) //$NON-NLS-1$
						.append(" (Username, Name, Mail, IsOwnAccount, IsDeleted, Address_ID, Created, Modified) VALUES (?,?,?,?,?,?,?,?)") //$NON-NLS-1$
						.toString(), Statement.RETURN_GENERATED_KEYS);
	}

	/**
	 * Takes nine parameters: the eight columns in insert order, then the ID of the row to change.
	 */
	@Override
	protected PreparedStatement prepareUpdate() throws SQLException {
		return storageManager.getConnection()
				.prepareStatement(
						new StringBuilder("UPDATE ").append(getTableName()) //$NON-NLS-1$
						.append(" SET ") //$NON-NLS-1$
						.append("Username=?,") //$NON-NLS-1$
						.append(" Name=?,") //$NON-NLS-1$
						.append(" Mail=?,") //$NON-NLS-1$
						.append(" IsOwnAccount=?,") //$NON-NLS-1$
						.append(" IsDeleted=?,") //$NON-NLS-1$
						.append(" Address_ID=?,") //$NON-NLS-1$
						.append(" Created=?,") //$NON-NLS-1$
						.append(" Modified=?") //$NON-NLS-1$
						.append(" WHERE ID=?") //$NON-NLS-1$
						.toString(), Statement.RETURN_GENERATED_KEYS);
	}


}
