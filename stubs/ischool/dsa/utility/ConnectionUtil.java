// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.utility;

import ischool.dsa.exception.DSAServerException;

import java.sql.Connection;
import java.sql.DriverManager;

import org.w3c.dom.Element;

/** Connection helpers that swallow SQL errors and take null. */
public class ConnectionUtil {
	/**
	 * Opens a connection from <Connection><Driver/><URL/><UserName/><Password/></Connection>; the
	 * name is not used by the stand-in.
	 */
	public static Connection createConnection(Element connectionInfo, String name) {
		try {
			Class.forName(XmlUtil.getElementText(connectionInfo, "Driver"));
			return DriverManager.getConnection(XmlUtil.getElementText(connectionInfo, "URL"),
					XmlUtil.getElementText(connectionInfo, "UserName"), XmlUtil.getElementText(connectionInfo, "Password"));
		} catch (Exception ex) {
			throw new DSAServerException(DSStatus.ConnectionError(ex.getMessage()), ex);
		}
	}

	public static void commit(Connection conn) {
		try {
			conn.commit();
		} catch (Exception ex) {
		}
	}

	public static void rollback(Connection conn) {
		try {
			conn.rollback();
		} catch (Exception ex) {
		}
	}

	public static void closeConnection(Connection conn) {
		try {
			conn.close();
		} catch (Exception ex) {
		}
	}
}
