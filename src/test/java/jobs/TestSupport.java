package jobs;

import static org.junit.Assert.assertThrows;

import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.interfaces.Host;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;

/** Each test class starts on an empty database of the shipped schema. */
public abstract class TestSupport {
	@BeforeClass
	public static void resetDatabase() throws Exception {
		// connections that earlier handlers left open in a transaction would block the drop
		sql("select pg_terminate_backend(pid) from pg_stat_activity where datname=current_database() and pid<>pg_backend_pid();"
				+ "drop schema public cascade; create schema public; "
				+ new String(TestSupport.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Runs a service of the contract through the stand-in host; returns header and content. */
	static String run(String service, String request, String user, String... properties) throws Exception {
		return Host.run(service, request, user, properties);
	}

	/** The code of the DSAServiceException that the service throws. */
	static String errorCode(String service, String request, String user, String... properties) {
		// Fails the test if the call returns normally or throws another exception type.
		return assertThrows(DSAServiceException.class, () -> run(service, request, user, properties)).getCode();
	}

	static void sql(String statements) throws Exception {
		// A new connection per call in auto-commit, so the statements are visible to the handlers'
		// own connections at once.
		try (Connection conn = new DocumentService().newDefaultConnection(); Statement cmd = conn.createStatement()) {
			cmd.execute(statements);
		}
	}

	/** How many other connections the database has, once those that were being closed have gone. */
	static int connections() throws Exception {
		String count = null, last;
		// Repeats every 100 ms until two counts agree. At least two queries run, since last starts
		// as null.
		do {
			last = count;
			Thread.sleep(100);
			count = value("select count(*) from pg_stat_activity where datname=current_database() and pid<>pg_backend_pid()");
		} while (!count.equals(last));
		return Integer.parseInt(count);
	}

	/** The first column of the first row, or null when there is no row. */
	static String value(String query) throws Exception {
		try (Connection conn = new DocumentService().newDefaultConnection();
				ResultSet result = conn.createStatement().executeQuery(query)) {
			// A SQL NULL in the first row also gives null, so null does not tell the two cases
			// apart.
			return result.next() ? result.getString(1) : null;
		}
	}
}
