/*
 * Runs a SQL query on the default storage connection and wraps its rows in a ResultSetTableModel.
 * The statement is scroll-insensitive and read-only because the model jumps to the last row and to
 * arbitrary rows.
 */
package de.lorlabex.pkv.ui.statistics;

import de.lorlabex.pkv.model.StorageManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ResultSetTableModelFactory {

	public static ResultSetTableModel executeQuery(String query) throws SQLException, ClassNotFoundException {
		Connection conn = StorageManager.getDefault().getConnection();
		Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

		ResultSet rs = stmt.executeQuery(query);

		return new ResultSetTableModel(rs);
	}

}
