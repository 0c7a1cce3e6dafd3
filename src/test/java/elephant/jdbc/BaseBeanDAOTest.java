/*
 * Exercises BaseBeanDAO against a live User table through a bean whose public fields cover each
 * column type the mapping is checked with. The class setup registers the shared sources and
 * recreates the tables, and each test starts with User empty. Every DAO call runs inside
 * DataSourceManager.excute, since the DAO works on the connection bound to the current thread.
 * Tests write rows, then read them back or count them through TestDB to confirm what reached the
 * database.
 */
package elephant.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BaseBeanDAOTest {

	/**
	 * Each public field has a column of the same name in the User table built below, and
	 * convertBeanFillsEveryFieldType checks that each value survives the round trip.
	 */
	public static class User {
		public Integer id;
		public String name;
		public int age;
		public Integer score;
		public Boolean active;
		public Byte level;
		public Short grade;
		public Long points;
		public Float weight;
		public Double height;
		public BigDecimal balance;
		public Date birthday;
		public Time alarm;
		public Timestamp seen;
		public LocalDate joined;
		public LocalTime wakes;
		public LocalDateTime updated;
		public byte[] avatar;
		public Blob photo;
		public Clob bio;
		public Object note;
		/**
		 * Marked ignored, so the insert leaves it out: the insert test expects the column default
		 * "by the table" back, not this initializer.
		 */
		@OrmField(ingore = true)
		public String created = "from the bean";
	}

	/**
	 * No overrides: the DAO gets everything from its bean type, and its table is named like the
	 * bean.
	 */
	public static class UserDAO extends BaseBeanDAO<User> {
	}

	/**
	 * Log has no id, and its table has no primary key, which the refusal test depends on.
	 */
	public static class Log {
		public String text;
	}

	public static class LogDAO extends BaseBeanDAO<Log> {
	}

	private final UserDAO dao = new UserDAO();

	/**
	 * Runs once per class; register does nothing if the sources are already there. Both tables are
	 * dropped and recreated so column types match the bean, and created gets the default the
	 * ignored field must not override.
	 */
	@BeforeClass
	public static void createTables() throws Exception {
		TestDB.register();
		TestDB.sql("drop table if exists `User`", "drop table if exists `Log`",
				"create table `User`(id int auto_increment primary key, name varchar(40), age int, score int,"
						+ " active boolean, level tinyint, grade smallint, points bigint, weight float, height double,"
						+ " balance decimal(10,2), birthday date, alarm time, seen datetime, joined date, wakes time,"
						+ " updated datetime, avatar varbinary(16), photo blob, bio text, note varchar(40),"
						+ " created varchar(20) default 'by the table')",
				"create table `Log`(text varchar(40))");
	}

	/**
	 * Only User is cleared; Log is never written.
	 */
	@Before
	public void empty() {
		TestDB.sql("delete from `User`");
	}

	/**
	 * excute returns Object, so the result is cast to X. The cast is unchecked: if the caller's
	 * expected type does not match what the work returns, a ClassCastException appears where the
	 * value is used.
	 */
	private static <X> X inUnit(Callable<X> work) {
		return (X) DataSourceManager.excute(true, work::call);
	}

	/**
	 * Sets only the three fields most tests compare; every other wrapper stays null.
	 */
	private static User user(String name, int age, Integer score) {
		User u = new User();
		u.name = name;
		u.age = age;
		u.score = score;
		return u;
	}

	/**
	 * Rows used by the counting, update and delete tests: ann (30, 5), bob (20, 7), cid (40, 9).
	 */
	private void insertThree() {
		inUnit(() -> dao.insertBatch(Arrays.asList(user("ann", 30, 5), user("bob", 20, 7), user("cid", 40, 9))));
	}

	@Test
	public void insertReturnsTheKeyOrTheRowsAndLeavesOutExcludedAndIgnoredFields() {
		User ann = user("ann", 30, 5);
		ann.note = "excluded";
		// With true the generated key comes back. Excluding "id" lets auto_increment assign it,
		// and excluding "note" leaves that column null. With false the expected 1 is the count of
		// rows written.
		int key = inUnit(() -> dao.insert(ann, true, "id", "note"));
		assertEquals(1, (int) inUnit(() -> dao.insert(user("bob", 20, 7), false)));

		User read = inUnit(() -> dao.query(QueryWhere.create().where("name", "ann")));
		assertEquals(key, (int) read.id);
		assertNull(read.note);
		assertEquals("by the table", read.created);
		assertEquals(2, TestDB.count("`User`"));
	}

	@Test
	public void insertBatchInsertsEveryBean() {
		// One result per bean; a null or empty list gives null rather than an empty array.
		int[] results = inUnit(() -> dao.insertBatch(Arrays.asList(user("ann", 30, 5), user("bob", 20, 7))));
		assertEquals(2, results.length);
		assertEquals(2, TestDB.count("`User`"));
		assertNull(inUnit(() -> dao.insertBatch(null)));
		assertNull(inUnit(() -> dao.insertBatch(Collections.emptyList())));
	}

	@Test
	public void readsOneOrEveryMatchingBean() {
		insertThree();
		inUnit(() -> {
			// Without a condition one of the three rows comes back, and which one is not fixed.
			assertTrue(Arrays.asList("ann", "bob", "cid").contains(dao.query().name));
			assertEquals(20, dao.query(QueryWhere.create().where("age", "<", 25)).age);
			assertNull(dao.query(QueryWhere.create().where("name", "nobody")));
			// "like" matches bob because the value is wrapped as concat('%',?,'%'). The mapper
			// replaces bean filling, so the name comes back uppercased.
			assertEquals("BOB", dao.query(QueryWhere.create().where("name", "like", "o"), rs -> {
				User u = new User();
				u.name = rs.getString("name").toUpperCase();
				return u;
			}).name);
			assertEquals(3, dao.queryList().size());
			// Age over 25 picks ann (30) and cid (40), and "age desc" puts cid first.
			List<User> list = dao.queryList(QueryWhere.create().where("age", ">", 25).orderBy("age desc"));
			assertEquals("cid", list.get(0).name);
			assertEquals("ann", list.get(1).name);
			assertEquals(2, list.size());
			return null;
		});
	}

	@Test
	public void convertBeanFillsEveryFieldType() throws Exception {
		User u = user("ann", 30, 5);
		u.active = true;
		u.level = 3;
		u.grade = 4;
		// Five billion is past the int range, so it fails if the long is narrowed.
		u.points = 5_000_000_000L;
		u.weight = 62.5f;
		u.height = 1.75;
		u.balance = new BigDecimal("12.34");
		u.birthday = Date.valueOf("1990-01-02");
		u.alarm = Time.valueOf("07:30:00");
		u.seen = Timestamp.valueOf("2026-12-01 10:11:12");
		u.joined = LocalDate.of(2020, 3, 4);
		u.wakes = LocalTime.of(6, 45);
		u.updated = LocalDateTime.of(2026, 12, 2, 13, 14, 15);
		u.avatar = new byte[] { 1, 2, 3 };
		u.photo = new SerialBlob(new byte[] { 4, 5 });
		u.bio = new SerialClob("long text".toCharArray());
		u.note = "any";
		// The id is excluded so auto_increment assigns it; bob's null score is stored as SQL NULL.
		inUnit(() -> dao.insert(u, false, "id"));
		inUnit(() -> dao.insert(user("bob", 20, null), false, "id"));

		User r = inUnit(() -> dao.query(QueryWhere.create().where("name", "ann")));
		assertEquals(30, r.age);
		assertEquals(Integer.valueOf(5), r.score);
		assertEquals(Boolean.TRUE, r.active);
		assertEquals(Byte.valueOf((byte) 3), r.level);
		assertEquals(Short.valueOf((short) 4), r.grade);
		assertEquals(Long.valueOf(5_000_000_000L), r.points);
		assertEquals(Float.valueOf(62.5f), r.weight);
		assertEquals(Double.valueOf(1.75), r.height);
		assertEquals(u.balance, r.balance);
		assertEquals(u.birthday, r.birthday);
		assertEquals(u.alarm, r.alarm);
		assertEquals(u.seen, r.seen);
		assertEquals(u.joined, r.joined);
		assertEquals(u.wakes, r.wakes);
		assertEquals(u.updated, r.updated);
		assertArrayEquals(u.avatar, r.avatar);
		// Blob and clob offsets start at 1: getBytes(1, 2) covers both bytes and getSubString(1,
		// 9) the nine characters of "long text".
		assertArrayEquals(new byte[] { 4, 5 }, r.photo.getBytes(1, 2));
		assertEquals("long text", r.bio.getSubString(1, 9));
		assertEquals("any", r.note);

		// a SQL NULL in a wrapper field reads as 0 or false; other types stay null
		User nulls = inUnit(() -> dao.query(QueryWhere.create().where("name", "bob")));
		assertEquals(Integer.valueOf(0), nulls.score);
		assertEquals(Boolean.FALSE, nulls.active);
		assertNull(nulls.joined);
	}

	@Test
	public void countsAndStatisticsWithAndWithoutConditions() {
		insertThree();
		// Used by three calls below. Each is expected to see only ages 30 and 40: count 2, sum 70,
		// min 30.
		QueryWhere older = QueryWhere.create().where("age", ">", 25);
		inUnit(() -> {
			assertEquals(3, dao.queryCount());
			assertEquals(2, dao.queryCount(older));
			// Untyped forms over all rows: sum 20+30+40 = 90, max 40, min 20, average 30. The
			// score average is (5+7+9)/3 = 7.
			assertEquals(90, dao.sum("age"));
			assertEquals(Short.valueOf((short) 70), dao.sum(Short.class, "age", older));
			assertEquals(40, dao.max("age"));
			assertEquals(Integer.valueOf(30), dao.max(int.class, "age", QueryWhere.create().where("name", "ann")));
			assertEquals(20, dao.min("age"));
			assertEquals(Float.valueOf(30f), dao.min(Float.class, "age", older));
			assertEquals(30f, dao.avg("age"), 0.001);
			assertEquals(Double.valueOf(7), dao.avg(Double.class, "score"));
			// A Long result type is expected to fail with exactly this message.
			RuntimeException e = assertThrows(RuntimeException.class, () -> dao.sum(Long.class, "age"));
			assertEquals("sum failed.Long do not support", e.getMessage());
			return null;
		});
	}

	@Test
	public void updatesTheRowFoundByThePrimaryKey() {
		insertThree();
		inUnit(() -> {
			User bob = dao.query(QueryWhere.create().where("name", "bob"));
			bob.age = 21;
			bob.score = 70;
			// update writes every field except the named ones, so age 21 is stored but score stays
			// 7. updateGivenFields writes only the named fields, so the name changes but age 99 is
			// not stored. Both find the row by id, and ann's row keeps age 30.
			assertEquals(1, dao.update(bob, "score"));
			bob.name = "robert";
			bob.age = 99;
			assertEquals(1, dao.updateGivenFields(bob, "name"));

			User read = dao.query(QueryWhere.create().where("id", bob.id));
			assertEquals("robert", read.name);
			assertEquals(21, read.age);
			assertEquals(Integer.valueOf(7), read.score);
			assertEquals(30, dao.query(QueryWhere.create().where("name", "ann")).age);
			return null;
		});
	}

	@Test
	public void tableWithoutPrimaryKeyIsRefused() {
		LogDAO logs = new LogDAO();
		Log log = new Log();
		log.text = "x";
		inUnit(() -> {
			// Both update forms must fail with a message naming the missing primary key.
			assertTrue(assertThrows(RuntimeException.class, () -> logs.update(log)).getMessage()
					.contains("no primaryKey found"));
			assertTrue(assertThrows(RuntimeException.class, () -> logs.updateGivenFields(log, "text")).getMessage()
					.contains("no primaryKey found"));
			return null;
		});
	}

	@Test
	public void deleteRemovesTheMatchingRowsAndRefusesNull() {
		insertThree();
		// Age under 35 matches ann (30) and bob (20), so 2 rows go and cid remains.
		assertEquals(2, (int) inUnit(() -> dao.delete(QueryWhere.create().where("age", "<", 35))));
		assertEquals(1, TestDB.count("`User`"));
		// A null condition must throw; this call runs outside any unit of work.
		assertThrows(RuntimeException.class, () -> dao.delete(null));
	}
}
