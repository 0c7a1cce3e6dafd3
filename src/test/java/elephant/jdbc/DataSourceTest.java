/*
 * Checks both pool wrappers. Each must serve valid connections and show its settings in toString
 * without the password, and stop must close the pool so that getConnection then throws
 * SQLException. The shared pools are only used and never stopped; stop is tried on fresh pools
 * from TestDB.
 */
package elephant.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

import elephant.jdbc.datasource.C3P0DataSource;
import elephant.jdbc.datasource.DBDataSource;
import elephant.jdbc.datasource.HihariDataSource;

public class DataSourceTest {

	@BeforeClass
	public static void register() throws Exception {
		TestDB.register();
	}

	/**
	 * Every expected fragment must appear, and lowercasing rejects "password" written in any case.
	 */
	private static void assertSettings(String text, String... expected) {
		for (String line : expected) {
			assertTrue(text, text.contains(line));
		}
		assertFalse(text, text.toLowerCase().contains("password"));
	}

	/** A pool that no other test uses: it serves, then stop() leaves it closed. */
	private static void assertStopCloses(DBDataSource dataSource) throws SQLException {
		try (Connection conn = dataSource.getConnection()) {
			assertTrue(conn.isValid(2));
		}
		dataSource.stop();
		assertThrows(SQLException.class, dataSource::getConnection);
	}

	@Test
	public void c3p0ServesAndItsFiguresFollowTheUnitOfWork() throws Exception {
		C3P0DataSource c3p0 = TestDB.c3p0;
		DataSourceManager.excute(true, () -> {
			assertTrue(DataSourceManager.getCurrentConnecton(1).isValid(2));
			assertTrue(c3p0.getNumBusyConnections() >= 1);
			assertTrue(c3p0.getNumConnections() >= c3p0.getNumBusyConnections());
			return null;
		});
		// Polls up to 50 times, 100 ms apart, allowing five seconds for the busy count to reach 0
		// after the unit has ended; after that every connection must be idle.
		for (int i = 0; i < 50 && c3p0.getNumBusyConnections() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, c3p0.getNumBusyConnections());
		assertEquals(c3p0.getNumConnections(), c3p0.getNumIdleConnections());
		assertSettings(c3p0.toString(), "C3P0DataSource", "jdbcUrl", TestDB.URL, "maxPoolSize", "user");
	}

	@Test
	public void hikariServesAndShowsItsSettings() throws Exception {
		// excute hands back the callback's Boolean, compared here with true.
		assertEquals(true, DataSourceManager.excute(true, () -> DataSourceManager.getCurrentConnecton(0).isValid(2)));
		assertSettings(TestDB.hikari.toString(), "HihariDataSource", "JdbcUrl", TestDB.URL, "MaximumPoolSize",
				"Username");
	}

	@Test
	public void c3p0StopClosesThePool() throws Exception {
		assertStopCloses(TestDB.newC3P0());
	}

	@Test
	public void hikariStopClosesThePool() throws Exception {
		assertStopCloses(TestDB.newHikari());
	}

	@Test
	public void dumpLogsEverySourcesSettings() {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// dump's output is expected on standard error, captured here. The old stream is restored
		// in finally, before the assertion, so a failure still leaves stderr working. "DEBUG"
		// expects the log level to appear in the output.
		System.setErr(new PrintStream(out, true));
		try {
			DataSourceManager.dump();
		} finally {
			System.setErr(err);
		}
		assertSettings(out.toString(), "DEBUG", "HihariDataSource", "C3P0DataSource", TestDB.URL);
	}
}
