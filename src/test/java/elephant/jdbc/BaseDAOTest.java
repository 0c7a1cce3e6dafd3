/*
 * Runs raw SQL through BaseDAO on the first registered source inside a transactional unit of work,
 * then counts from a separate unit to see that the rows were committed. A second test expects a
 * SQL error to reach the caller as a RuntimeException.
 */
package elephant.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import elephant.jdbc.TestDB.RawDAO;

public class BaseDAOTest {
	/**
	 * Index 0 is the HikariCP pool that TestDB registers first.
	 */
	private final RawDAO dao = new RawDAO(0);

	@BeforeClass
	public static void createTable() throws Exception {
		TestDB.register();
		TestDB.sql("drop table if exists raw_item",
				"create table raw_item(id int auto_increment primary key, name varchar(40))");
	}

	@Test
	public void rawSqlOnTheCurrentConnection() {
		DataSourceManager.excute(true, () -> {
			String insert = "insert into raw_item(name) values(?)";
			assertEquals(1, dao.insert(insert, false, "a"));
			// With true the generated key is returned and used by the next query. An id of -1
			// matches nothing, so that query gives null.
			int id = dao.insert(insert, true, "b");
			assertEquals(2, dao.insertBatch(insert, Arrays.asList(new Object[] { "c" }, new Object[] { "d" })).length);
			assertEquals("b", dao.query("select name from raw_item where id=?", rs -> rs.getString(1), id));
			assertNull(dao.query("select name from raw_item where id=?", rs -> rs.getString(1), -1));
			// All four names differ from "x", so 4 rows are updated and each is uppercased.
			assertEquals(4, dao.executeUpdate("update raw_item set name=upper(name) where name<>?", "x"));
			assertEquals(Arrays.asList("A", "B", "C", "D"),
					dao.queryList("select name from raw_item order by id", rs -> rs.getString(1)));
			return null;
		});
		assertEquals(4, TestDB.count("raw_item"));
	}

	@Test
	public void badSqlFailsAsRuntimeException() {
		assertThrows(RuntimeException.class,
				() -> DataSourceManager.excute(true, () -> dao.executeUpdate("update no_such_table set a=?", 1)));
	}
}
