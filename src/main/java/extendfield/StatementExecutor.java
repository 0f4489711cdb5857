/*
 * Wraps one JDBC connection for queries, batched updates and closing. It turns SQLException into
 * DSAServiceException with GeneralSQLError and the SQL text involved.
 */
package extendfield;

import ischool.dsa.exception.DSAServiceException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class StatementExecutor {
	private Connection conn;

	public StatementExecutor(Connection connection) {
		conn = connection;
	}

	public ResultSet executeQuery(String sql) {
		try {
			// The Statement stays open because the returned ResultSet reads through it.
			Statement cmd = conn.createStatement();
			return cmd.executeQuery(sql);
		} catch (SQLException ex) {
			throw new DSAServiceException(getClass().getName(),
					ErrorCodes.GeneralSQLError, ex.getMessage(), sql, ex);
		}
	}

	public int executeUpdate(ArrayList<String> sql) {
		StringBuilder batch = new StringBuilder();

		try {
			Statement cmd = conn.createStatement();

			for (String each : sql) {
				cmd.addBatch(each);
				batch.append(each);
			}
			// executeBatch returns one count per statement in the order added, and the counts are
			// summed, e.g. 1, 1 and 0 give 2.
			int[] count=cmd.executeBatch();
			cmd.close();
			int sum=0;
			for(int each:count)
				sum+=each;
			return sum;
		} catch (SQLException ex) {
			throw new DSAServiceException(getClass().getName(),
					ErrorCodes.GeneralSQLError, ex.getMessage(),
					batch.toString(), ex);
		}
	}

	public void close() {
		try {
			// A failure to close is swallowed, so close never throws SQLException.
			conn.close();
		} catch (SQLException e) {
		}
	}
}
