/*
 * Builds per-country and per-state transfer statistics from the database for display in a table.
 * Each query joins a transfer to its partner address and skips transfers whose id starts with XX-;
 * a null user means all users, and a null sent flag means both directions.
 * getCountryStatisticsTableModel drives the rest, listing countries and then calling getCount for
 * sent, received and total figures per country and per state. Query errors are printed and yield 0
 * or an empty or partial list.
 */
package de.lorlabex.pkv.ui.statistics;

import de.lorlabex.pkv.model.Person;
import de.lorlabex.pkv.model.StorageManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class CountryStatisticsDataProvider {
	
	/**
	 * Counts distinct partner countries; sent true or false limits the count to sent or to
	 * received transfers.
	 */
	public int getCountryCount(Boolean sent, Person user) {
		String sql = "SELECT COUNT(DISTINCT(country)) AS Count FROM transfer t JOIN address a on a.id = t.partner_address_id " + //$NON-NLS-1$
				"WHERE t.transfer_id not like 'XX-%'";  //$NON-NLS-1$
		
		if (sent != null) {
			// issent is compared as 1 for sent and 0 for received.
			sql += " and issent=" + (sent ? "1" : "0");
		}
		
		if (user != null) {
			sql += " and user_id=" + user.getId(); //$NON-NLS-1$
		}

		try (Statement stmt = StorageManager
					.getDefault()
					.getConnection()
					.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY)) {
			ResultSet rs = stmt.executeQuery(sql);
			// COUNT always yields exactly one row, so next() is called without checking its
			// result.
			rs.next();			
			return rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
			// A database error returns 0, which callers cannot tell apart from no matching
			// transfers.
			return 0;
		}
	}

	/**
	 * Returns the distinct country values in the order the database returns them; on error,
	 * whatever was read so far.
	 */
	public Vector<String> getAllCountries(Person user) {
		Vector<String> result = new Vector<String>();
		String sql = "SELECT DISTINCT(country) as country FROM transfer t JOIN address a on a.id = t.partner_address_id " + //$NON-NLS-1$
				"WHERE t.transfer_id not like 'XX-%'"; //$NON-NLS-1$
		
		if (user != null) {
			sql += " and user_id=" + user.getId(); //$NON-NLS-1$
		}

		try (Statement stmt = StorageManager
					.getDefault()
					.getConnection()
					.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY)) {
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				result.add(rs.getString(1));				
			}
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Counts matching transfers, applying each filter only when its argument is non-null;
	 * getCount(null, null, null, null) counts every transfer whose id does not start with XX-.
	 */
	public int getCount(Boolean sent, Person user, String country, String state) {
		String sql = "SELECT COUNT(*) AS TCount FROM transfer t JOIN address a on a.id = t.partner_address_id " + //$NON-NLS-1$
				"WHERE t.transfer_id not like 'XX-%'";   //$NON-NLS-1$
		
		if (sent != null) {
			sql += " and issent=" + (sent ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (user != null) {
			sql += " and user_id=" + user.getId(); //$NON-NLS-1$
		}
		
		if (country != null) {
			// Country and state are bound as parameters; their placeholders are appended in the
			// same order the values are set below.
			sql += " and a.country=?";     //$NON-NLS-1$
		}
		
		if (state != null) {
			sql += " and a.state=?";   //$NON-NLS-1$
		}
		try (PreparedStatement stmt = StorageManager
					.getDefault()
					.getConnection()
					.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY)) {
			// Parameter in der Reihenfolge der Platzhalter setzen
			int index = 1;
			if (country != null) {
				stmt.setString(index++, country);
			}
			if (state != null) {
				stmt.setString(index++, state);
			}
			ResultSet rs = stmt.executeQuery();
			rs.next();			
			return rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Lists the non-empty states of one country alphabetically, each with total, sent and received
	 * counts, which costs three extra queries per state.
	 */
	public Vector<StateStatistic> getStates(Person user, String country) {
		Vector<StateStatistic> result = new Vector<StateStatistic>();
		String sql = "SELECT DISTINCT(state) FROM transfer t JOIN address a on a.id = t.partner_address_id " + //$NON-NLS-1$
				"WHERE a.country=? " +  //$NON-NLS-1$
				"AND a.state != '' AND a.state is not null " +  //$NON-NLS-1$
				"AND t.transfer_id not like 'XX-%'";  //$NON-NLS-1$
		
		if (user != null) {
			sql += " and t.user_id=" + user.getId(); //$NON-NLS-1$
		}
		
		sql += " ORDER BY a.state"; //$NON-NLS-1$

		try (PreparedStatement stmt = StorageManager
					.getDefault()
					.getConnection()
					.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY)) {
			// The country is the only bound parameter; the user id is written into the statement
			// text.
			stmt.setString(1, country);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {	
				String state = rs.getString(1);		
				StateStatistic stat = new StateStatistic();
				stat.setState(state);
				stat.setTotal(this.getCount(null, user, country, state));
				stat.setSent(this.getCount(true, user, country, state));
				stat.setReceived(this.getCount(false, user, country, state));
				result.add(stat);
			}
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds a read-only seven-column table: country rows with state rows beneath them, then a
	 * divider and the sum row. Country percentages are relative to the overall totals and state
	 * percentages relative to their country, with 0.0 when the base is zero. Example: 200 sent
	 * overall, 50 from one country and 10 from one of its states gives 25.0 and 20.0.
	 */
	public TableModel getCountryStatisticsTableModel(Person user) {
		
		Vector<String> columnNames = new Vector<String>();
		columnNames.add(Messages.getString("CountryStatisticsDataProvider.Country")); //$NON-NLS-1$
		columnNames.add(Messages.getString("CountryStatisticsDataProvider.Sent")); //$NON-NLS-1$
		columnNames.add(Messages.getString("CountryStatisticsDataProvider.SentPercent")); //$NON-NLS-1$
		columnNames.add(Messages.getString("CountryStatisticsDataProvider.Received")); //$NON-NLS-1$
		columnNames.add(Messages.getString("CountryStatisticsDataProvider.ReceivedPercent")); //$NON-NLS-1$
		columnNames.add(Messages.getString("CountryStatisticsDataProvider.Total")); //$NON-NLS-1$
		columnNames.add(Messages.getString("CountryStatisticsDataProvider.TotalPercent"));     //$NON-NLS-1$
		
		
		Vector<String> allCountries = getAllCountries(user);
		Vector<Vector<Object>> data = new Vector<Vector<Object>>();
		
		/* Summenzeile 
		 */
		Vector<Object> sumItem = new Vector<Object>(7);
		// The sum row is filled first so its totals can serve as bases, but it is appended last,
		// after the divider.
		sumItem.add(Messages.getString("CountryStatisticsDataProvider.Sum"));  //$NON-NLS-1$
		
		int totalSent = getCount(true, user, null, null);
		sumItem.add(totalSent);
		// Sum percentages are the Integer 100, while country and state rows hold Double values.
		sumItem.add(100);
		int totalReceived = getCount(false, user, null, null);
		sumItem.add(totalReceived);
		sumItem.add(100);
		int total = getCount(null, user, null, null);
		sumItem.add(total);
		sumItem.add(100);
		
		for (String country : allCountries) {
			Vector<Object> cItem = new Vector<Object>(7);
			cItem.add(country);
			
			
			int countrySent = getCount(true, user, country, null);
			cItem.add(countrySent);
			// Double arithmetic keeps fractions; without the zero check, a zero base would give
			// NaN or Infinity.
			cItem.add(totalSent == 0? 0.0 : countrySent*100.0/totalSent);
			int countryReceived = getCount(false, user, country, null);
			cItem.add(countryReceived);
			cItem.add(totalReceived == 0? 0.0 : countryReceived*100.0/totalReceived);
			int countryTotal = getCount(null, user, country, null);
			cItem.add(countryTotal);
			cItem.add(total == 0? 0.0 : countryTotal*100.0/total);
			
			
			
			data.add(cItem);
			
			// Only the state name is taken from each StateStatistic; the counts shown are queried
			// again below.
			for (StateStatistic s : getStates(user, country)) {
				Vector<Object> cState = new Vector<Object>(7);
				String state = s.getState();
				
				// The dash prefix sets state rows apart from their country row.
				cState.add(" - " + state); //$NON-NLS-1$
				
				int stateSent = getCount(true, user, country, state);
				cState.add(stateSent);
				cState.add(countrySent == 0? 0.0 : stateSent*100.0/countrySent);
				int stateReceived = getCount(false, user, country, state);
				cState.add(stateReceived);
				cState.add(countryReceived == 0? 0.0 : stateReceived*100.0/countryReceived);
				int stateTotal = getCount(null, user, country, state);
				cState.add(stateTotal);
				cState.add(countryTotal == 0? 0.0 : stateTotal*100.0/countryTotal);
			
				data.add(cState);
						
			}
			
		}
		
		// Divider row with one cell for each of the seven columns.
		Vector<Object> line = new Vector<Object>();
		line.add("---"); //$NON-NLS-1$
		line.add("---"); //$NON-NLS-1$
		line.add("---"); //$NON-NLS-1$
		line.add("---"); //$NON-NLS-1$
		line.add("---"); //$NON-NLS-1$
		line.add("---"); //$NON-NLS-1$
		line.add("---"); //$NON-NLS-1$
		data.add(line);
		
		data.add(sumItem);
		
		return new DefaultTableModel(data, columnNames) {
			private static final long serialVersionUID = 1L;

			// No cell can be edited.
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
			
		};
	}

}
