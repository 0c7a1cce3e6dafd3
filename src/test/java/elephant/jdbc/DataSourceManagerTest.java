/*
 * Checks DataSourceManager's unit of work across the two shared sources. It covers commit when the
 * callback returns, rollback of every source when it throws, no rollback without a transaction,
 * and the hand-run beforeExcute/afterExcute pair. It also checks that connections exist only
 * inside a unit, that each index gives its own pool's connection, and that a failed commit or a
 * failing source surfaces as a RuntimeException. Each test starts with tx_item empty.
 */
package elephant.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import elephant.jdbc.TestDB.RawDAO;
import elephant.jdbc.datasource.DBDataSource;

public class DataSourceManagerTest {
	private static final String INSERT = "insert into tx_item(name) values(?)";
	/**
	 * Indices 0 and 1 put one unit of work on two separate connections, one from each pool.
	 */
	private final RawDAO first = new RawDAO(0);
	private final RawDAO second = new RawDAO(1);

	@BeforeClass
	public static void createTable() throws Exception {
		TestDB.register();
		TestDB.sql("drop table if exists tx_item",
				"create table tx_item(id int auto_increment primary key, name varchar(40))");
	}

	@Before
	public void empty() {
		TestDB.sql("delete from tx_item");
	}

	@Test
	public void excuteCommitsEverySourceAndReturnsTheCallbacksValue() {
		Object ret = DataSourceManager.excute(true, () -> {
			first.insert(INSERT, false, "on first");
			second.insert(INSERT, false, "on second");
			return "done";
		});
		assertEquals("done", ret);
		assertEquals(2, TestDB.count("tx_item"));
	}

	@Test
	public void throwingCallbackRollsBackEverySource() {
		// The callback's exception reaches the caller as the cause of a RuntimeException, and the
		// inserts on both sources are gone.
		RuntimeException e = assertThrows(RuntimeException.class, () -> DataSourceManager.excute(true, () -> {
			first.insert(INSERT, false, "on first");
			second.insert(INSERT, false, "on second");
			throw new IllegalStateException("boom");
		}));
		assertTrue(e.getCause() instanceof IllegalStateException);
		assertEquals(0, TestDB.count("tx_item"));
	}

	@Test
	public void withoutTransactionEachStatementStays() {
		// Without a transaction the insert made before the throw is kept, so the count is 1.
		assertThrows(RuntimeException.class, () -> DataSourceManager.excute(false, () -> {
			first.insert(INSERT, false, "kept");
			throw new IllegalStateException("boom");
		}));
		assertEquals(1, TestDB.count("tx_item"));
	}

	@Test
	public void beforeAndAfterExcuteByHand() {
		// Setting needRollback on the Connections that beforeExcute returns makes afterExcute roll
		// back instead of commit, so only "committed" remains.
		Connections conns = DataSourceManager.beforeExcute(true);
		first.insert(INSERT, false, "committed");
		DataSourceManager.afterExcute();

		conns = DataSourceManager.beforeExcute(true);
		first.insert(INSERT, false, "rolled back");
		conns.setNeedRollback(true);
		DataSourceManager.afterExcute();

		assertEquals(1, TestDB.count("tx_item"));
	}

	@Test
	public void currentConnectionOnlyInsideAUnitOfWork() {
		// getCurrentConnecton throws both before any unit and after one has ended, so the binding
		// is removed at the end. A DAO call outside a unit fails as a RuntimeException.
		assertThrows(IllegalArgumentException.class, () -> DataSourceManager.getCurrentConnecton(0));
		DataSourceManager.excute(true, () -> null);
		assertThrows(IllegalArgumentException.class, () -> DataSourceManager.getCurrentConnecton(0));
		assertThrows(RuntimeException.class, () -> first.executeUpdate(INSERT, "outside"));
	}

	@Test
	public void eachIndexIsTheConnectionOfItsOwnSource() {
		// Within one unit a repeated call returns the same connection. The class names tie index 0
		// to the Hikari pool and index 1 to c3p0. Querying conn1 directly gives the same server id
		// as second, so the DAO ran on the bound connection.
		DataSourceManager.excute(true, () -> {
			Connection conn0 = DataSourceManager.getCurrentConnecton(0);
			Connection conn1 = DataSourceManager.getCurrentConnecton(1);
			assertSame(conn0, DataSourceManager.getCurrentConnecton(0));
			assertTrue(conn0.getClass().getName().startsWith("com.zaxxer.hikari"));
			assertTrue(conn1.getClass().getName().startsWith("com.mchange.v2.c3p0"));
			long id0 = first.query("select connection_id()", rs -> rs.getLong(1));
			long id1 = second.query("select connection_id()", rs -> rs.getLong(1));
			assertNotEquals(id0, id1);
			try (ResultSet rs = conn1.createStatement().executeQuery("select connection_id()")) {
				rs.next();
				assertEquals(id1, rs.getLong(1));
			}
			return null;
		});
	}

	@Test
	public void afterExcuteThrowsWhenACommitFails() {
		DataSourceManager.beforeExcute(true);
		first.insert(INSERT, false, "lost");
		long id = first.query("select connection_id()", rs -> rs.getLong(1));
		// The second connection kills the first one's server session, so the commit in afterExcute
		// fails and the insert is not stored.
		second.executeUpdate("kill ?", id);
		assertThrows(RuntimeException.class, DataSourceManager::afterExcute);
		assertEquals(0, TestDB.count("tx_item"));
	}

	@Test
	public void aSourceThatFailsClosesTheConnectionsOpenedBeforeIt() throws Exception {
		List<Connection> opened = new ArrayList<>();
		DBDataSource recording = new DBDataSource() {
			@Override
			public Connection getConnection() throws SQLException {
				Connection conn = TestDB.hikari.getConnection();
				opened.add(conn);
				return conn;
			}
		};
		DBDataSource failing = new DBDataSource() {
			@Override
			public Connection getConnection() throws SQLException {
				throw new SQLException("down");
			}
		};
		// DataSourceManager has no remove, so the two sources are taken out through its field.
		Field field = DataSourceManager.class.getDeclaredField("dataSources");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<DBDataSource> dataSources = (List<DBDataSource>) field.get(null);
		DataSourceManager.addDataSource(recording);
		DataSourceManager.addDataSource(failing);
		try {
			assertThrows(RuntimeException.class, () -> DataSourceManager.beforeExcute(true));
		} finally {
			dataSources.remove(recording);
			dataSources.remove(failing);
		}
		assertTrue(opened.get(0).isClosed());
	}
}
