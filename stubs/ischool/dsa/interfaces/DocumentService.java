// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.interfaces;

import ischool.dsa.core.IDSARuntimeContext;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The base of every handler. The host creates it, fills in the fields below and calls the method
 * that the service's definition names.
 */
public class DocumentService {
	protected DSRequest request;
	protected DSResponse response;
	protected IResourceProvider resources;
	protected IUserInfo userInfo;
	protected Object contract;
	IDSARuntimeContext context;

	public void execute() throws Exception {
	}

	public void main() {
	}

	public IDSARuntimeContext getRawContext() {
		return context;
	}

	/** A new connection to the default database (settings db.url, db.user, db.password). */
	public Connection newDefaultConnection() {
		Properties properties = new Properties();
		properties.setProperty("user", Host.setting("db.user", "postgres"));
		properties.setProperty("password", Host.setting("db.password", "postgres"));
		properties.setProperty("stringtype", "unspecified");
		try {
			return DriverManager.getConnection(Host.setting("db.url", "jdbc:postgresql://localhost:5432/ischool.test"),
					properties);
		} catch (SQLException ex) {
			throw new DSAServerException(DSStatus.ConnectionError(ex.getMessage()), ex);
		}
	}
}
