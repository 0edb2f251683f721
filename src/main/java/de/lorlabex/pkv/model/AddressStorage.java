/*
 * Stores Address entities in the Address table on top of DatabaseStorage, which supplies the
 * connection, the prepared statements, executeStatement and the ID-keyed itemCache. get turns rows
 * into cached objects and groups each newly built address by person ID in personMap. save writes
 * an object through the insert or the update statement. The city, state and country lists are
 * built from getAll.
 */
package de.lorlabex.pkv.model;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AddressStorage extends DatabaseStorage<Address> {

	public AddressStorage(IStorageManager storageManager) {
		super(storageManager);
	}

	/**
	 * Filled only by get when it builds a new Address from a row, never by save.
	 */
	public final Map<Integer, Vector<Address>> personMap = new HashMap<Integer, Vector<Address>>();
	
	/**
	 * Collects distinct, non-empty city names of all addresses, sorted with StringComparator.
	 * Duplicates are found with Vector.contains, a linear scan for each address.
	 */
	public Vector<String> getAllCities() {
		Vector<String> cities = new Vector<String>();
		for (Address a : getAll()) {
			if (a.getCity() != null && !a.getCity().equals("") && !cities.contains(a.getCity()))             //$NON-NLS-1$
				cities.add(a.getCity());
		}
		Collections.sort(cities, new StringComparator());
		return cities;
	}

	/**
	 * Same rule as getAllCities, applied to the State field.
	 */
	public Vector<String> getAllStates() {
		Vector<String> states = new Vector<String>();
		for (Address a : getAll()) {
			if (a.getState() != null && !a.getState().equals("") && !states.contains(a.getState()))                    //$NON-NLS-1$
				states.add(a.getState());
		}
		Collections.sort(states, new StringComparator());
		return states;
	}

	/**
	 * Same rule as getAllCities, applied to the Country field.
	 */
	public Vector<String> getAllCountries() {
		Vector<String> countries = new Vector<String>();
		for (Address a : getAll()) {
			if (a.getCountry() != null && !a.getCountry().equals("") && !countries.contains(a.getCountry()))           //$NON-NLS-1$
				countries.add(a.getCountry());
		}
		Collections.sort(countries, new StringComparator());
		return countries;
	}

	/**
	 * Inserts when the ID is 0 and updates otherwise. The modified time is set before binding, so
	 * it gets stored. An SQLException reaches the caller as a RuntimeException.
	 */
	public Address save(Address object) {
		try {
			object.setModifiedToNow();
			PreparedStatement ps;
			if (object.getId() == 0) {
				ps = getInsert();
			} else {
				ps = getUpdate();
			}
			ps.setString(1, object.getStreet());
			ps.setString(2, object.getZip());
			ps.setString(3, object.getCity());
			ps.setString(4, object.getState());
			ps.setString(5, object.getCountry());
			// A missing person is bound as SQL NULL, and getInt in get reads it back as 0.
			if (object.getPerson() == null) {
				ps.setString(6, null);
			} else {
				ps.setInt(6, object.getPerson().getId());
			}
			// The columns are declared date, so only the day of each timestamp is stored.
			ps.setDate(7, new Date(object.getCreated().getTime()));
			ps.setDate(8, new Date(object.getModified().getTime()));

			if (object.getId() == 0) {
				// Object is new. Add to database
				object.setId(executeStatement(ps));
				// The insert's executeStatement result was taken as the new ID. Caching under it
				// makes later get calls return this same instance.
				itemCache.put(object.getId(), object);
			} else {
				// Object already in database. Update.
				ps.setInt(9, object.getId());
				executeStatement(ps);
			}

		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return object;
	}

	/**
	 * filter is appended after WHERE as raw SQL; null or empty reads the whole table. Example:
	 * City='Bonn' gives "select * from Address  where City='Bonn'".
	 */
	public List<Address> get(String filter) {
		List<Address> result = new ArrayList<Address>();
		try (Statement sta = storageManager.getConnection().createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
			String stmt = "select * from " + getTableName() + " "; //$NON-NLS-1$ //$NON-NLS-2$
			if (filter != null && filter.length() > 0) {
				stmt += " where " + filter; //$NON-NLS-1$
			}

			ResultSet rs = sta.executeQuery(stmt);
			while (rs.next()) {
				int id = rs.getInt("ID");        //$NON-NLS-1$
				Date modified = rs.getDate("Modified");     //$NON-NLS-1$
				Address a = null;
				// A cached instance is returned as it is. The row's columns, Modified included,
				// are not copied onto it, so in-memory values win over the table.
				if (itemCache.containsKey(id)) {
					a = itemCache.get(id);
				}

				if (a == null) {
					a = new Address();
					a.setId(id);
					a.setStreet(rs.getString("Street"));    //$NON-NLS-1$
					a.setZip(rs.getString("Zip"));           //$NON-NLS-1$
					a.setCity(rs.getString("City"));          //$NON-NLS-1$
					a.setState(rs.getString("State"));           //$NON-NLS-1$
					a.setCountry(rs.getString("Country"));         //$NON-NLS-1$
					a.setCreated(rs.getDate("Created"));       //$NON-NLS-1$
					a.setModified(modified);

					// A NULL Person_ID reads as 0, so all addresses without a person collect under
					// key 0.
					int personId = rs.getInt("Person_ID");      //$NON-NLS-1$
					if (!personMap.containsKey(personId)) {
						personMap.put(personId, new Vector<Address>());
					}
					personMap.get(personId).add(a);
					itemCache.put(id, a);
				}
				result.add(a);
			}

			rs.close();

		} catch (SQLException e) {
			// On a database error an empty list is returned, but objects built before the error
			// stay in itemCache and personMap.
			e.printStackTrace();
			result.clear();
		}
		return result;
	}

	@Override
	public void createTable() {
		// The Person_ID index is created right after the table. If that fails, the error is only
		// printed and createTable returns normally.
		super.createTable();
		try (PreparedStatement ps = connection
				.prepareStatement("CREATE INDEX Address__Person_ID ON Address(Person_ID)")) {        //$NON-NLS-1$
			ps.execute();
		} catch (SQLException e) {
			System.out.println("Could not create index!");                 //$NON-NLS-1$
			e.printStackTrace();
		}

	}

	@Override
	protected String getCreateTableStatement() {
		// The database generates IDs starting at 1, so 0 stays free as the "not yet saved" marker
		// that save tests.
		return "CREATE TABLE " + getTableName() + " (" +                                     //$NON-NLS-1$ //$NON-NLS-2$
		"ID integer not null  PRIMARY KEY GENERATED ALWAYS AS IDENTITY  (START WITH 1, INCREMENT BY 1), "     +    //$NON-NLS-1$
		"Street varchar(500)," +                                                                                          //$NON-NLS-1$
		"Zip varchar(10)," +                                                                                          //$NON-NLS-1$
		"City varchar(50)," +                                                                                          //$NON-NLS-1$
		"State varchar(50)," +                                                                                          //$NON-NLS-1$
		"Country varchar(50), " +                                                                                     //$NON-NLS-1$
		"Person_ID int, " +                                                                                           //$NON-NLS-1$
		"Created date, " +                                                                                            //$NON-NLS-1$
		"Modified date)";                                                                                             //$NON-NLS-1$

	}

	@Override
	protected String getTableName() {
		// The simple class name, "Address", is also the table name hard-coded in the index
		// statement.
		return Address.class.getSimpleName();
	}

	@Override
	protected PreparedStatement prepareInsert() throws SQLException {
		return storageManager.getConnection().prepareStatement(
				"INSERT INTO " + getTableName() +        //$NON-NLS-1$
				" (Street, Zip, City, State, Country, Person_ID, Created, Modified) " +           //$NON-NLS-1$
				"VALUES (?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);                     //$NON-NLS-1$
	}

	@Override
	protected PreparedStatement prepareUpdate() throws SQLException {
		// The parameter order must match save: the eight columns as 1 to 8, then the ID as 9.
		return storageManager.getConnection().prepareStatement(
				"UPDATE " + getTableName() + " " +              //$NON-NLS-1$ //$NON-NLS-2$
				"SET Street=?, Zip=?, City=?, State=?, Country=?, Person_ID=?, Created=?, Modified=? " +        //$NON-NLS-1$
				"WHERE ID=?", Statement.RETURN_GENERATED_KEYS);                                                 //$NON-NLS-1$
	}


}
