package elephant.jdbc.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes JDBC resources; null is ignored and a failure to close is logged, not thrown.
 */
public class JdbcUtil {
	private static Logger logger = LoggerFactory.getLogger(JdbcUtil.class);

	public static void close(AutoCloseable closeable){
		if(closeable == null){
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
}
