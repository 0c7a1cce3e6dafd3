/*
 * Builds the tail of a SQL statement, an optional header followed by where, group by, order by and
 * limit, and separately the parameter values for its ? placeholders. Calls chain, each adding to
 * the same lists, and toSql and whereValues both walk the wheres list in insertion order so
 * placeholders and values stay aligned. The text always starts its conditions with where 1=1 so
 * every condition can begin with and.
 */
package elephant.jdbc;

import elephant.jdbc.util.DumpUtil;

import java.util.LinkedList;
import java.util.List;

public class QueryWhere {
    String header;
    List<Where> wheres;
    List<String> orderBys;
    String groupBy;

    /**
     * A condition is either a key/operator/value triple or, when key is null, raw SQL with its own
     * values; key decides which branch toSql and whereValues take.
     */
    static class Where {
        /**
         * 字段名
         */
        public String key;
        /**
         * 字段的值
         */
        public Object value;
        /**
         * 字段的操作符: =,<>,<,>,like
         */
        public String operator;
        /**
         * 自定义sql
         */
        public String sql;

        public LinkedList<Object> sqlValues = new LinkedList<>();
    }


    /**
     * limitCount of -1 means no limit clause. The second value is a row count, e.g. limit(20, 10)
     * gives limit 20,10.
     */
    int limitStart = 0;
    int limitCount = -1;

    private QueryWhere() {
        this.wheres = new LinkedList<>();
        this.orderBys = new LinkedList<>();
    }

    public static QueryWhere create() {
        return new QueryWhere();
    }

    public QueryWhere header(String header) {
        this.header = header;
        return this;
    }

    public QueryWhere where(String key, Object value) {
        return where(key, "=", value);
    }

    /**
     * The raw SQL is inserted verbatim with no leading and, so it must carry its own connective,
     * and its ? count must equal the number of values given.
     */
    public QueryWhere whereSql(String sql, Object... values) {
        Where w = new Where();
        w.sql = sql;
        for (int i = 0; i < values.length; i++) {
            w.sqlValues.add(values[i]);
        }
        wheres.add(w);
        return this;
    }

    public QueryWhere where(String key, String op, Object value) {
        Where w = new Where();
        w.key = key;
        w.operator = op;
        w.value = value;
        wheres.add(w);
        return this;
    }

    public QueryWhere orderBy(String key) {
        orderBys.add(key);
        return this;
    }

    public QueryWhere groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public QueryWhere limit(int start, int limit) {
        this.limitStart = start;
        this.limitCount = limit;
        return this;
    }

    public QueryWhere limit(int limit) {
        this.limitStart = 0;
        this.limitCount = limit;
        return this;
    }

    /**
     * Values are emitted in the order conditions were added; a key condition contributes exactly
     * one value and a raw one all of its own.
     */
    public Object[] whereValues() {
        List<Object> ret = new LinkedList<Object>();
        for (Where w : wheres) {
            if (w.key != null) {
                ret.add(w.value);
            } else {
                ret.addAll(w.sqlValues);
            }
        }
        return ret.toArray();
    }

    private String whereStatement() {
        StringBuilder sql = new StringBuilder();
        sql.append(" ");
        for (Where w : wheres) {
            if (w.key != null) {
                sql.append(" and ");
                sql.append(w.key).append(" ");
                sql.append(w.operator).append(" ");
                // For like the value is wrapped as concat('%',?,'%'), so where("name","like","ab")
                // matches any name containing ab without the caller adding wildcards.
                if (w.operator.trim().equalsIgnoreCase("like")) {
                    sql.append(" concat('%',?,'%') ");
                } else {
                    sql.append(" ? ");
                }
            } else {
                sql.append(" " + w.sql + " ");
            }
        }
        sql.append(" ");
        return sql.toString();
    }

    /**
     * Example: from the demo below, header, where 1=1, the two key conditions, the raw condition,
     * order by create_time desc, then limit 0,100. Order-by keys are joined with commas; the limit
     * appears only when limitCount is not -1.
     */
    public String toSql() {
        StringBuilder sql = new StringBuilder();
        if (header != null) {
            sql.append(header);
        }
        sql.append(" where 1=1");
        sql.append(whereStatement());
        if (groupBy != null && !groupBy.isEmpty()) {
            sql.append(" group by ");
            sql.append(groupBy).append(" ");
        }
        if (!orderBys.isEmpty()) {
            sql.append(" order by ");
            for (String k : orderBys) {
                sql.append(k).append(",");
            }
            sql.deleteCharAt(sql.length() - 1);
        }
        if (limitCount != -1) {
            sql.append(" limit ").append(limitStart).append(",").append(limitCount);
        }
        return sql.toString();
    }

    /**
     * Prints the SQL and bound values of a sample query.
     */
    public static void main(String[] args) {
        QueryWhere queryWhere = QueryWhere.create();
        queryWhere.header("select * from t_contractor");
        queryWhere.where("b.contractor_id", 1).where("b.name", "like", "sssss").orderBy("create_time desc")
                .limit(0, 100);
        queryWhere.whereSql("and a.supplier_id=b.id");
        System.out.println(queryWhere.toSql());

        System.out.println(DumpUtil.dump(queryWhere.whereValues()));
    }
}
