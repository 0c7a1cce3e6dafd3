/*
 * Converts a JDBC ResultSet into a T; implementations may throw any Exception.
 */
package elephant.jdbc;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
	T handle(ResultSet resultSet) throws Exception;
}
