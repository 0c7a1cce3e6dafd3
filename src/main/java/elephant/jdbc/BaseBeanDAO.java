/*
 * Maps rows of one database table to instances of the entity class T and back, using reflection
 * over T's instance fields. The concrete subclass's type argument supplies T, and T's simple name
 * is used as the table name. Inserts and updates build SQL with ? placeholders from the field list
 * and bind the field values in that same order. Reads combine a select header with a QueryWhere's
 * clause and its values, then turn each row into a bean with convertBean. Primary keys are read
 * from JDBC metadata on the first update and cached.
 */
package elephant.jdbc;

import elephant.jdbc.util.DateUtils;
import elephant.jdbc.util.JdbcUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseBeanDAO<T> extends BaseDAO {

    private static Logger logger = LoggerFactory.getLogger(BaseBeanDAO.class);

    /**
     * Reads T from the generic superclass of the runtime class, so a subclass such as UserDAO
     * extends BaseBeanDAO<User> yields User; a subclass that leaves T open, or a deeper subclass
     * whose direct superclass is not parameterized, fails here when the object is built.
     */
    @SuppressWarnings("unchecked")
    protected Class<T> clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
            .getActualTypeArguments()[0];

    private Field[] fields;

    /**
     * Initializers run in textual order, so clazz is already set here; the table name is the plain
     * simple class name (User gives User) and is not passed through convertToColumnName.
     */
    private String tableName = clazz.getSimpleName();

    /**
     * Stays null until the first update or updateGivenFields call, which fills it once per DAO
     * instance from database metadata.
     */
    private TableInfo tableInfo;

    {
        // Runs after clazz is assigned, so the field list is fixed once per instance and reused by
        // every insert, update and row mapping in the same order.
        fields = getFields(clazz);
    }

    private void setupTableInfo() {
        TableInfo info = new TableInfo();

        List<TableInfo.PrimaryKey> primaryKeys = getPrimaryKeys();
        info.setPrimaryKeys(primaryKeys);
        tableInfo = info;
    }

    /**
     * 获取类及其父类中所有非final、非static的字段
     *
     * @param clazz
     * @return
     */
    public static Field[] getFields(Class<?> clazz) {

        List<Field> fieldList = new ArrayList<Field>();

        // Walks from the given class up to Object, so subclass fields come first and inherited
        // ones follow; for User extends Base with id declared in Base, id is last. The insert
        // column list and the bound values both depend on this order matching.
        while (clazz != Object.class) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                if (Modifier.isFinal(f.getModifiers()) || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                fieldList.add(f);
            }
            clazz = clazz.getSuperclass();
        }
        return fieldList.toArray(new Field[0]);
    }

    public String getTableName() {
        return this.tableName;
    }

    /**
     * 根据java属性名称，返回数据库字段名称，默认不转换，子类可以继承这个方法进行转换
     *
     * @param javaFieldName
     * @return
     */
    public String convertToColumnName(String javaFieldName) {
        return javaFieldName;
    }

    /**
     * Builds T through its no-arg constructor and fills every collected field from the column
     * named by convertToColumnName. The OrmField ignore flag is not checked here, so each field
     * needs a column of that name in the result set or the JDBC getter throws. For numeric and
     * boolean types the primitive getters are used, so a SQL NULL arrives as 0 or false even in a
     * wrapper field.
     */
    protected T convertBean(ResultSet rs) {
        try {
            final T bean = clazz.newInstance();

            for (Field f : fields) {
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                final String name = convertToColumnName(f.getName());
                final Class<?> c = f.getType();
                if (c == boolean.class || c == Boolean.class) {
                    f.set(bean, rs.getBoolean(name));
                } else if (c == byte.class || c == Byte.class) {
                    f.set(bean, rs.getByte(name));
                } else if (c == short.class || c == Short.class) {
                    f.set(bean, rs.getShort(name));
                } else if (c == int.class || c == Integer.class) {
                    f.set(bean, rs.getInt(name));
                } else if (c == long.class || c == Long.class) {
                    f.set(bean, rs.getLong(name));
                } else if (c == float.class || c == Float.class) {
                    f.set(bean, rs.getFloat(name));
                } else if (c == double.class || c == Double.class) {
                    f.set(bean, rs.getDouble(name));
                } else if (c == BigDecimal.class) {
                    f.set(bean, rs.getBigDecimal(name));
                } else if (c == Date.class) {
                    f.set(bean, rs.getDate(name));
                } else if (c == Time.class) {
                    f.set(bean, rs.getTime(name));
                } else if (c == Timestamp.class) {
                    f.set(bean, rs.getTimestamp(name));
                } else if (c == LocalDate.class) {
                    f.set(bean, DateUtils.asLocalDate(rs.getDate(name)));
                } else if (c == LocalTime.class) {
                    f.set(bean, DateUtils.asLocalTime(rs.getTime(name)));
                } else if (c == LocalDateTime.class) {
                    f.set(bean, DateUtils.asLocalDateTime(rs.getTimestamp(name)));
                } else if (c == byte[].class) {
                    f.set(bean, rs.getBytes(name));
                } else if (c == Blob.class) {
                    f.set(bean, rs.getBlob(name));
                } else if (c == Clob.class) {
                    f.set(bean, rs.getClob(name));
                } else if (c == String.class) {
                    f.set(bean, rs.getString(name));
                } else {// 如果是其它的Object类型
                    f.set(bean, rs.getObject(name));
                }
            }
            return bean;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 插入数据
     *
     * @param returnAutoGeneratedKeys 是否返回自动增长键
     * @param excludeJavaFields       想忽略要插入数据库的字段,对应类的属性名
     * @return int 如果returnAutoGeneratedKeys 为true 则返回自动插入后的KEY, 否则返回执行结果
     */
    public int insert(T bean, boolean returnAutoGeneratedKeys, String... excludeJavaFields) {
        try {
            // sql 生成
            final String sql = generateInsertSql(bean, excludeJavaFields);

            // 参数顺序
            List<Object> fieldValues = new LinkedList<Object>();
            Set<String> excludeFieldSet = new HashSet<String>();
            if (excludeJavaFields != null) {
                for (String field : excludeJavaFields) {
                    excludeFieldSet.add(field);
                }
            }

            for (Field f : fields) {
                String name = convertToColumnName(f.getName());
                // 忽略的字段
                OrmField fa = f.getAnnotation(OrmField.class);
                // A field is left out when its OrmField annotation sets ingore or its column name
                // is in the exclusion set; the same test appears in generateInsertSql and
                // insertBatch and must stay identical.
                if ((fa != null && fa.ingore()) || excludeFieldSet.contains(name)) {
                    continue;
                }
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                fieldValues.add(f.get(bean));
            }
            return insert(sql, returnAutoGeneratedKeys, fieldValues.toArray());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Only the message is carried into the new exception; the full stack is in the log
            // line just above.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 生成insert sql, 会忽略注解标记忽略的字段和指定排除的字段
     *
     * @param bean
     * @param excludeJavaFields
     * @return
     * @throws Exception
     */
    protected String generateInsertSql(T bean, String... excludeJavaFields) throws Exception {

        StringBuilder sql = new StringBuilder();

        sql.append("insert into `").append(this.getTableName()).append("`(");
        Set<String> excludeFieldSet = new HashSet<String>();
        if (excludeJavaFields != null) {
            for (String field : excludeJavaFields) {
                excludeFieldSet.add(field);
            }
        }

        int fieldCount = 0;
        for (Field f : fields) {
            String name = convertToColumnName(f.getName());

            // 忽略的字段
            OrmField fa = f.getAnnotation(OrmField.class);
            if ((fa != null && fa.ingore()) || excludeFieldSet.contains(name)) {
                continue;
            }

            if (!f.isAccessible()) {
                f.setAccessible(true);
            }
            fieldCount++;
            sql.append("`").append(name).append("`,");
        }

        // Drops the trailing comma left after the last column name.
        sql.deleteCharAt(sql.length() - 1);
        sql.append(") values(");
        for (int i = 0; i < fieldCount; i++) {
            sql.append("?,");
        }
        // Drops the trailing comma after the last placeholder.
        sql.deleteCharAt(sql.length() - 1);
        sql.append(")");
        return sql.toString();
    }

    /**
     * 批量插入数据
     *
     * @param excludeJavaFields 想忽略要插入数据库的字段 字段名
     * @return int[] 每条数据的执行结果, beans为空时返回null
     */
    public int[] insertBatch(List<T> beans, String... excludeJavaFields) {
        try {

            if (beans == null || beans.size() == 0) {
                return null;
            }
            // sql 生成
            final String sql = generateInsertSql(beans.get(0), excludeJavaFields);

            // 参数顺序
            Set<String> excludeFieldSet = new HashSet<String>();
            if (excludeJavaFields != null) {
                for (String field : excludeJavaFields) {
                    excludeFieldSet.add(field);
                }
            }

            List<Object[]> parameters = new LinkedList<Object[]>();

            for (T bean : beans) {
                List<Object> fieldValues = new LinkedList<Object>();

                for (Field f : fields) {
                    String name = convertToColumnName(f.getName());
                    // 忽略的字段
                    OrmField fa = f.getAnnotation(OrmField.class);
                    if ((fa != null && fa.ingore()) || excludeFieldSet.contains(name)) {
                        continue;
                    }

                    if (!f.isAccessible()) {
                        f.setAccessible(true);
                    }

                    fieldValues.add(f.get(bean));
                }
                parameters.add(fieldValues.toArray(new Object[fieldValues.size()]));

            }
            return insertBatch(sql, parameters);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 查询出单条数据
     *
     * @return T
     */
    public T query() {
        return query(null);
    }

    /**
     * 查询出单条数据
     *
     * @param qw
     * @return T
     */
    public T query(QueryWhere qw) {
        if (qw == null) {
            qw = QueryWhere.create().limit(1);
        }
        String sql = getQuerySqlHeader() + qw.toSql();
        Object[] parameters = qw.whereValues();

        return query(sql, this::convertBean, parameters);
    }

    /**
     * 查询出总数据
     *
     * @return int
     */
    public int queryCount() {
        return this.queryCount(null);
    }

    /**
     * 查询出总数据
     *
     * @return int
     */
    public int queryCount(QueryWhere qw) {
        if (qw == null) {
            qw = QueryWhere.create();
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from `").append(this.getTableName()).append("` ");
        sql.append(qw.toSql());

        Object[] parameters = qw.whereValues();
        return query(sql.toString(), rs -> {
            return rs.getInt(1);
        }, parameters);
    }

    /**
     * 统计-求和
     *
     * @param field 统计的字段
     * @return int
     */
    public int sum(String field) {
        return sum(int.class, field, null);
    }

    /**
     * 统计-求和
     *
     * @param clazz
     * @param field 统计的字段
     * @return S
     */
    public <S extends Number> S sum(Class<S> clazz, String field) {
        return sum(clazz, field, null);
    }

    /**
     * 统计-求和
     *
     * @param clazz
     * @param field
     * @param qw
     * @param <S>
     * @return
     */
    public <S extends Number> S sum(Class<S> clazz, String field, QueryWhere qw) {
        return stat(clazz, "sum", field, qw);
    }

    /**
     * 统计-最大
     *
     * @param field 统计的字段
     * @return
     */
    public int max(String field) {
        return stat(int.class, "max", field, null);
    }

    /**
     * 统计-最大
     *
     * @param clazz
     * @param field 统计的字段
     * @return S
     */
    public <S extends Number> S max(Class<S> clazz, String field) {
        return stat(clazz, "max", field, null);
    }

    /**
     * 统计-最大
     *
     * @param clazz
     * @param field
     * @param qw
     * @param <S>
     * @return
     */
    public <S extends Number> S max(Class<S> clazz, String field, QueryWhere qw) {
        return stat(clazz, "max", field, qw);
    }

    /**
     * 统计-最小
     *
     * @param field 统计的字段
     * @return
     */
    public int min(String field) {
        return stat(int.class, "min", field, null);
    }

    /**
     * 统计-最小
     *
     * @param clazz
     * @param field 统计的字段
     * @return S
     */
    public <S extends Number> S min(Class<S> clazz, String field) {
        return stat(clazz, "min", field, null);
    }

    /**
     * 统计-最小
     *
     * @param clazz
     * @param field
     * @param qw
     * @param <S>
     * @return
     */
    public <S extends Number> S min(Class<S> clazz, String field, QueryWhere qw) {
        return stat(clazz, "min", field, qw);
    }

    /**
     * 统计-平均
     *
     * @param field 统计的字段
     * @return
     */
    public float avg(String field) {
        return stat(float.class, "avg", field, null);
    }

    /**
     * 统计-平均
     *
     * @param clazz
     * @param field 统计的字段
     * @return S
     */
    public <S extends Number> S avg(Class<S> clazz, String field) {
        return stat(clazz, "avg", field, null);
    }

    /**
     * 统计-平均
     *
     * @param clazz
     * @param field
     * @param qw
     * @param <S>
     * @return
     */
    public <S extends Number> S avg(Class<S> clazz, String field, QueryWhere qw) {
        return stat(clazz, "avg", field, qw);
    }

    @SuppressWarnings("unchecked")
    private <S extends Number> S stat(Class<S> clazz, String statFunc, String field, QueryWhere qw) {
        if (qw == null) {
            qw = QueryWhere.create();
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select " + statFunc + "(`" + field + "`) from `").append(this.getTableName()).append("` ");
        sql.append(qw.toSql());

        Object[] parameters = qw.whereValues();
        if (clazz == Short.class || clazz == short.class) {
            return (S) query(sql.toString(), rs -> {
                return rs.getShort(1);
            }, parameters);
        } else if (clazz == Integer.class || clazz == int.class) {
            // The boxed Integer returned here is cast to S; the int-returning overloads pass
            // int.class and unbox it on return.
            return (S) query(sql.toString(), rs -> {
                return rs.getInt(1);
            }, parameters);
        } else if (clazz == Float.class || clazz == float.class) {
            return (S) query(sql.toString(), rs -> {
                return rs.getFloat(1);
            }, parameters);
        } else if (clazz == Double.class || clazz == double.class) {
            return (S) query(sql.toString(), rs -> {
                return rs.getDouble(1);
            }, parameters);
        } else {
            // Reached for every Number type outside the four handled above.
            throw new RuntimeException(statFunc + " failed." + clazz.getSimpleName() + " do not support");
        }
    }

    /**
     * 查询出全部数据
     *
     * @return java.util.List<T>
     */
    public List<T> queryList() {
        return queryList(null);
    }

    /**
     * 查询出全部数据
     *
     * @param qw
     * @return java.util.List<T>
     */
    public List<T> queryList(QueryWhere qw) {
        if (qw == null) {
            qw = QueryWhere.create();
        }
        String sql = getQuerySqlHeader() + qw.toSql();
        Object[] parameters = qw.whereValues();

        return queryList(sql, this::convertBean, parameters);
    }

    private String getQuerySqlHeader() {
        return "select * from `" + this.getTableName() + "` ";
    }

    /**
     * Same SQL as query(QueryWhere), including the limit of 1 when qw is null, but the caller's
     * handler turns the result set into T instead of convertBean.
     */
    public T query(QueryWhere qw, ResultSetHandler<T> handler) {
        if (qw == null) {
            qw = QueryWhere.create().limit(1);
        }

        String sql = getQuerySqlHeader() + qw.toSql();

        Object[] parameters = qw.whereValues();
        return query(sql, handler, parameters);
    }

    /**
     * 更新记录, 根据数据库表中的主键更新
     *
     * @param bean
     * @param excludeJavaFields 想忽略要更新数据库的字段 字段名
     * @return
     */
    public int update(T bean, String... excludeJavaFields) {
        try {
            if (tableInfo == null) {
                setupTableInfo();
            }
            if (tableInfo.getPrimaryKeys().size() == 0) {
                throw new RuntimeException("update failed." + this.getTableName() + " no primaryKey found");
            }
            Set<String> excludeFieldSet = new HashSet<String>();
            if (excludeJavaFields != null) {
                for (String field : excludeJavaFields) {
                    excludeFieldSet.add(field);
                }
            }
            StringBuilder sql = new StringBuilder();
            sql.append("update `").append(this.getTableName()).append("` set ");

            List<Object> fieldValues = new LinkedList<Object>();
            List<Object> whereValues = new LinkedList<Object>();
            StringBuilder whereSql = new StringBuilder(" where 1=1 ");
            for (Field f : fields) {
                String columnName = convertToColumnName(f.getName());
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                Object val = f.get(bean);
                // The key check comes before the exclusion checks, so excluding a key column
                // removes it from the set list but still filters on it.
                if (tableInfo.isPrimaryKey(columnName)) {
                    whereSql.append("and `").append(columnName).append("`=? ");
                    whereValues.add(val);
                }

                if (excludeJavaFields != null && excludeFieldSet.contains(columnName)) {
                    continue;
                }
                // 忽略的字段
                OrmField fa = f.getAnnotation(OrmField.class);
                if (fa != null && fa.ingore()) {
                    continue;
                }
                sql.append("`").append(columnName).append("`=?,");
                fieldValues.add(val);
            }
            // Fails when every field was excluded or ignored, since the set clause would be empty.
            if (fieldValues.size() == 0) {
                throw new RuntimeException("update failed.no field found to update");
            }
            // Where values must follow the set values because their placeholders come later in the
            // statement.
            fieldValues.addAll(whereValues);
            sql.deleteCharAt(sql.length() - 1);
            sql.append(whereSql.toString());

            return executeUpdate(sql.toString(), fieldValues.toArray());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 更新记录, 根据数据库表中的主键更新
     *
     * @param bean
     * @param javaField 特定要更新的字段 字段名
     * @return
     */
    public int updateGivenFields(T bean, String... javaField) {
        try {
            if (tableInfo == null) {
                setupTableInfo();
            }
            if (tableInfo.getPrimaryKeys().size() == 0) {
                throw new RuntimeException("updateGivenFields failed." + this.getTableName() + " no primaryKey found");
            }
            if (javaField == null) {
                throw new RuntimeException(
                        "updateGivenFields failed." + this.getTableName() + " specificJavaField cannot be null");
            }
            Set<String> specificFieldSet = new HashSet<String>();
            for (String field : javaField) {
                specificFieldSet.add(field);
            }
            StringBuilder sql = new StringBuilder();
            sql.append("update `").append(this.getTableName()).append("` set ");

            List<Object> fieldValues = new LinkedList<Object>();
            List<Object> whereValues = new LinkedList<Object>();
            StringBuilder whereSql = new StringBuilder(" where 1=1 ");
            for (Field f : fields) {
                String columnName = convertToColumnName(f.getName());
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                Object val = f.get(bean);
                // Key columns filter the update even when they are not among the named fields.
                if (tableInfo.isPrimaryKey(columnName)) {
                    whereSql.append("and `").append(columnName).append("`=? ");
                    whereValues.add(val);
                }

                if (!specificFieldSet.contains(columnName)) {
                    continue;
                }
                sql.append("`").append(columnName).append("`=?,");
                fieldValues.add(val);
            }
            if (fieldValues.size() == 0) {
                throw new RuntimeException("update failed.no field found to update");
            }
            fieldValues.addAll(whereValues);
            sql.deleteCharAt(sql.length() - 1);
            sql.append(whereSql.toString());
            return executeUpdate(sql.toString(), fieldValues.toArray());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 删除记录
     *
     * @param qw
     * @return
     */
    public int delete(QueryWhere qw) {
        if (qw == null) {
            throw new RuntimeException("Delete Failed.QueryWhere cannot be null");
        }
        StringBuilder sql = new StringBuilder();
        sql.append("delete from `").append(this.getTableName()).append("` ");
        sql.append(qw.toSql());

        final Object[] parameters = qw.whereValues();
        return executeUpdate(sql.toString(), parameters);
    }

    /**
     * 获取表的 primary keys
     *
     * @return
     */
    private List<TableInfo.PrimaryKey> getPrimaryKeys() {
        Connection conn = null;
        ResultSet rs = null;
        try {
            conn = DataSourceManager.getCurrentConnecton(getDataSourceIndex());
            rs = conn.getMetaData().getPrimaryKeys(conn.getCatalog(), null, getTableName());
            List<TableInfo.PrimaryKey> list = new ArrayList<TableInfo.PrimaryKey>();
            while (rs.next()) {
                TableInfo.PrimaryKey pk = new TableInfo.PrimaryKey();
                pk.keySeq = rs.getInt("KEY_SEQ");
                pk.name = rs.getString("PK_NAME");
                pk.columnName = rs.getString("COLUMN_NAME");
                list.add(pk);
            }
            return list;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        } finally {
            JdbcUtil.close(rs);
        }
    }
}
