/*
 * Checks the SQL text QueryWhere builds and the order of its bound values.
 */
package elephant.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueryWhereTest {

	@Test
	public void buildsEveryPartInOrderWithItsValues() {
		QueryWhere qw = QueryWhere.create().header("select * from t")
				.where("a", 1).where("b", "like", "x").whereSql("or c in (?,?)", 2, 3)
				.groupBy("d").orderBy("e desc").orderBy("f").limit(20, 10);
		// Each where adds "and column op ?" after "where 1=1", and like wraps the value in
		// concat('%',?,'%'). whereSql text is added as given, two orderBy calls join with a comma,
		// and limit(20, 10) gives "limit 20,10". Values follow call order: 1, "x", 2, 3.
		assertEquals("select * from t where 1=1  and a =  ?  and b like  concat('%',?,'%')  or c in (?,?)  "
				+ " group by d  order by e desc,f limit 20,10", qw.toSql());
		assertArrayEquals(new Object[] { 1, "x", 2, 3 }, qw.whereValues());
	}

	@Test
	public void noConditionsStillGivesWhereAndLimitCountsFromZero() {
		// "where 1=1" appears even without conditions, and limit(5) becomes offset 0, count 5.
		assertEquals(" where 1=1   limit 0,5", QueryWhere.create().limit(5).toSql());
		assertEquals(" where 1=1  ", QueryWhere.create().toSql());
	}
}
