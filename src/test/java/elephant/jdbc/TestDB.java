package elephant.jdbc;

import elephant.jdbc.datasource.C3P0DataSource;
import elephant.jdbc.datasource.HihariDataSource;

/**
 * The test server's settings, read from the system properties db.url, db.user and db.password,
 * and the two sources that every test class shares: HikariCP at index 0, c3p0 at index 1.
 * DataSourceManager has no remove, so these are registered once and never stopped.
 */
public class TestDB {
	/**
	 * The defaults apply when the property is not set.
	 */
	public static final String URL = System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/test");
	public static final String USER = System.getProperty("db.user", "root");
	public static final String PASSWORD = System.getProperty("db.password", "");

	public static HihariDataSource hikari;
	public static C3P0DataSource c3p0;

	/**
	 * Runs raw SQL on the registered source of the given index.
	 */
	public static class RawDAO extends BaseDAO {
		private final int index;

		public RawDAO(int index) {
			this.index = index;
		}

		@Override
		public int getDataSourceIndex() {
			return index;
		}
	}

	/**
	 * Synchronized with a null check, so the pair is added once. The order fixes HikariCP at index
	 * 0 and c3p0 at index 1.
	 */
	public static synchronized void register() throws Exception {
		if (hikari == null) {
			hikari = newHikari();
			c3p0 = newC3P0();
			DataSourceManager.addDataSource(hikari);
			DataSourceManager.addDataSource(c3p0);
		}
	}

	public static HihariDataSource newHikari() throws Exception {
		HihariDataSource dataSource = new HihariDataSource();
		dataSource.setJdbcUrl(URL);
		dataSource.setUsername(USER);
		dataSource.setPassword(PASSWORD);
		dataSource.setMaximumPoolSize(4);
		return dataSource;
	}

	public static C3P0DataSource newC3P0() throws Exception {
		C3P0DataSource dataSource = new C3P0DataSource();
		dataSource.setDriverClassName("org.mariadb.jdbc.Driver");
		dataSource.setJdbcUrl(URL);
		dataSource.setUsername(USER);
		dataSource.setPassword(PASSWORD);
		dataSource.setInitialPoolSize(1);
		dataSource.setMinPoolSize(1);
		dataSource.setMaxPoolSize(4);
		return dataSource;
	}

	/**
	 * Runs each statement in its own unit of work without a transaction, for tables and cleanup.
	 */
	public static void sql(String... statements) {
		for (String statement : statements) {
			// Each statement runs on HikariCP in a unit without a transaction, so it stays even if
			// a later one fails.
			DataSourceManager.excute(false, () -> new RawDAO(0).executeUpdate(statement));
		}
	}

	public static int count(String table) {
		// The table name goes into the SQL as given, so a reserved name such as User must be
		// passed backquoted.
		return (Integer) DataSourceManager.excute(false,
				() -> new RawDAO(0).query("select count(*) from " + table, rs -> rs.getInt(1)));
	}
}
