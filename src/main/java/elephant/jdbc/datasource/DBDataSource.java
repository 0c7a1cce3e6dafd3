/*
 * Abstract connection source that DataSourceManager draws from. Subclasses supply getConnection
 * from their pool. Here init, start and stop only log, at info level, the runtime class's simple
 * name with the step, such as "HihariDataSource stop".
 */
package elephant.jdbc.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DBDataSource {
	private static Logger logger = LoggerFactory.getLogger(DBDataSource.class);
	public abstract Connection getConnection() throws SQLException;
	public  void init(){
		if(logger.isInfoEnabled()){
			logger.info(super.getClass().getSimpleName() + " init");
		}
	}
	public void start() {
		if(logger.isInfoEnabled()){
			logger.info(super.getClass().getSimpleName() + " start");
		}
	}
	public void stop() {
		if(logger.isInfoEnabled()){
			logger.info(super.getClass().getSimpleName() + " stop");
		}
	}
}
