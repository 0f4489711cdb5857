// Stand-in for the service host's user-defined-table engine (not part of this project).
package ischool.udt;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Engines that read the registered user-defined tables from the table _udt_table. */
public class UDTFactory {
	private static final Pattern NAME = Pattern.compile("\\$([A-Za-z_][\\w.]*)");

	public static IDMLEngine createDML(Connection conn) {
		return sql -> {
			StringBuffer result = new StringBuffer();
			Matcher matcher = NAME.matcher(sql);
			try (PreparedStatement cmd = conn.prepareStatement("select table_name from _udt_table where name=?")) {
				while (matcher.find()) {
					cmd.setString(1, matcher.group(1));
					try (ResultSet table = cmd.executeQuery()) {
						matcher.appendReplacement(result, Matcher.quoteReplacement(table.next() ? table.getString(1) : matcher.group()));
					}
				}
			} catch (SQLException ex) {
				throw new IllegalStateException(ex);
			}
			return matcher.appendTail(result).toString();
		};
	}
}
