// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.interfaces.core;

import ischool.dsa.core.IDSARuntimeContext;

import java.sql.SQLException;

/** Runs the service definition that the context holds, into the context's response. */
public interface IServiceHandler {
	void execute(IDSARuntimeContext context) throws SQLException;
}
