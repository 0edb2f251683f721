/*
 * Builds a two-column table of expired transfers counted per partner country, largest count first,
 * followed by a divider row and a total row. Optional filters restrict it to one user and, with
 * excludeArrived, to transfers received before two months and one day after sending. A database
 * error yields an empty model with no columns.
 */
package de.lorlabex.pkv.ui.statistics;

import de.lorlabex.pkv.model.Person;
import de.lorlabex.pkv.model.StorageManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class ExpiredStatisticsDataProvider {

	public TableModel getExpiredStatisticsTableModel(Person user,
			boolean excludeArrived) {

		Vector<String> columnNames = new Vector<String>();
		columnNames.add(Messages.getString("ExpiredStatisticsDataProvider.Count")); //$NON-NLS-1$
		columnNames.add(Messages.getString("ExpiredStatisticsDataProvider.Country")); //$NON-NLS-1$

		// Only transfers with DateExpired set are counted; transfers with XX- ids are not excluded
		// here.
		String sql = "SELECT COUNT(a.country) as Count, a.country FROM transfer t JOIN address a on a.id = t.partner_address_id " + //$NON-NLS-1$
				"WHERE t.DateExpired is not null"; //$NON-NLS-1$
		// A transfer without DateReceived makes this comparison null, so it drops out when the
		// filter is on.
		if (excludeArrived) {
			// Nur Sendungen, die vor Ablauf von zwei Monaten und einem Tag nach dem Versand empfangen wurden
			sql += " AND ((t.DateSent + Interval 2 month) + interval 1 day) > t.DateReceived"; //$NON-NLS-1$
		}

		if (user != null) {
			sql += " and t.user_id=" + user.getId(); //$NON-NLS-1$
		}

		sql += " GROUP BY a.country ORDER BY Count DESC"; //$NON-NLS-1$

		try (Statement stmt = StorageManager
					.getDefault()
					.getConnection()
					.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY)) {

			ResultSet rs = stmt.executeQuery(sql);

			Vector<Vector<Object>> data = new Vector<Vector<Object>>();
			int count = 0;
			while (rs.next()) {
				Vector<Object> item = new Vector<Object>();
				// The running total over all countries fills the sum row.
				count += rs.getInt(1);
				item.add(rs.getInt(1));
				item.add(rs.getString(2));
				data.add(item);
			}

			Vector<Object> line = new Vector<Object>();
			line.add("---"); //$NON-NLS-1$
			line.add("---"); //$NON-NLS-1$
			data.add(line);

			Vector<Object> sum = new Vector<Object>();
			sum.add(count);
			sum.add(Messages.getString("ExpiredStatisticsDataProvider.Sum")); //$NON-NLS-1$
			data.add(sum);

			// This model keeps DefaultTableModel's editable cells.
			return new DefaultTableModel(data, columnNames);

		} catch (SQLException e) {
			e.printStackTrace();
			return new DefaultTableModel();
		}
	}
}
