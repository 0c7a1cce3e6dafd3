/*
 * Adapts a c3p0 ComboPooledDataSource to the DBDataSource contract so DataSourceManager can draw
 * pooled connections from it. The constructor sets two defaults, and each setter forwards one
 * property to the pool and may override them. The count getters report live pool state, and stop
 * destroys the pool.
 */
package elephant.jdbc.datasource;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;

import elephant.jdbc.util.ObjectPrinter;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class C3P0DataSource extends DBDataSource{
	private static Logger logger = LoggerFactory.getLogger(C3P0DataSource.class);
	/**
	 * The wrapped pool; every setter, getter and getConnection goes straight to it, and stop
	 * destroys it.
	 */
	private ComboPooledDataSource dataSource;


	public C3P0DataSource(){
		dataSource = new ComboPooledDataSource();
		// c3p0 counts maxConnectionAge in seconds, so 1*60*60 retires each pooled connection after
		// 3600 seconds, one hour; a later setMaxConnectionAge replaces this value.
		dataSource.setMaxConnectionAge(1*60*60);
		// Caps the pool at 64 open connections unless setMaxPoolSize is called later.
		dataSource.setMaxPoolSize(64);
	}
	
	/**
	 * Decides what c3p0 does with uncommitted work when a connection is closed back to the pool;
	 * DataSourceManager's afterExcute commits or rolls back transactional work before it closes
	 * connections.
	 */
	public void setAutoCommitOnClose(boolean autoCommitOnClose) throws NamingException {
		dataSource.setAutoCommitOnClose(autoCommitOnClose);
	}
	/**
	 * c3p0 reads this in milliseconds as the longest wait for a free connection when the pool is
	 * exhausted; 0 waits without limit.
	 */
	public void setCheckoutTimeout(int checkoutTimeout) throws NamingException {
		dataSource.setCheckoutTimeout(checkoutTimeout);
	}
	public void setDataSourceName(String name) throws NamingException {
		dataSource.setDataSourceName(name);
	}
	public void setDescription(String description) throws NamingException {
		dataSource.setDescription(description);
	}
	/**
	 * Forwards to c3p0's setDriverClass, which is the source of the PropertyVetoException this
	 * method declares.
	 */
	public void setDriverClassName(String driverClass) throws PropertyVetoException, NamingException {
		dataSource.setDriverClass(driverClass);
	}
	public void setIdleConnectionTestPeriod(int idleConnectionTestPeriod) throws NamingException {
		dataSource.setIdleConnectionTestPeriod(idleConnectionTestPeriod);
	}

	public void setInitialPoolSize(int initialPoolSize) throws NamingException {
		dataSource.setInitialPoolSize(initialPoolSize);
	}
	public void setJdbcUrl(String jdbcUrl) throws NamingException {
		dataSource.setJdbcUrl(jdbcUrl);
	}
	public void setMaxAdministrativeTaskTime(int maxAdministrativeTaskTime) throws NamingException {
		dataSource.setMaxAdministrativeTaskTime(maxAdministrativeTaskTime);
	}
	/**
	 * Replaces the one-hour limit set in the constructor; the value is in seconds, so 1800 retires
	 * connections after half an hour.
	 */
	public void setMaxConnectionAge(int maxConnectionAge) throws NamingException {
		dataSource.setMaxConnectionAge(maxConnectionAge);
	}
	public void setMaxIdleTime(int maxIdleTime) throws NamingException {
		dataSource.setMaxIdleTime(maxIdleTime);
	}
	/**
	 * Query c3p0 runs when it tests a connection, on checkout, on checkin or in the idle period,
	 * as enabled by the other test setters.
	 */
	public void setPreferredTestQuery(String preferredTestQuery) {
		dataSource.setPreferredTestQuery(preferredTestQuery);
	}
	public void setMaxIdleTimeExcessConnections(int maxIdleTimeExcessConnections) throws NamingException {
		dataSource.setMaxIdleTimeExcessConnections(maxIdleTimeExcessConnections);
	}
	public void setMaxPoolSize(int maxPoolSize) throws NamingException {
		dataSource.setMaxPoolSize(maxPoolSize);
	}
	
	public void setMaxStatements(int maxStatements) throws NamingException {
		dataSource.setMaxStatements(maxStatements);
	}

	public void setMaxStatementsPerConnection(int maxStatementsPerConnection) throws NamingException {
		dataSource.setMaxStatementsPerConnection(maxStatementsPerConnection);
	}

	public void setMinPoolSize(int minPoolSize) throws NamingException {
		dataSource.setMinPoolSize(minPoolSize);
	}

	public void setNumHelperThreads(int numHelperThreads) throws NamingException {
		dataSource.setNumHelperThreads(numHelperThreads);
	}

	public void setPassword(String password) throws NamingException {
		dataSource.setPassword(password);
	}

	public void setTestConnectionOnCheckin(boolean testConnectionOnCheckin) throws NamingException {
		dataSource.setTestConnectionOnCheckin(testConnectionOnCheckin);
	}

	public void setTestConnectionOnCheckout(boolean testConnectionOnCheckout) throws NamingException {
		dataSource.setTestConnectionOnCheckout(testConnectionOnCheckout);
	}

	public void setUnreturnedConnectionTimeout(int unreturnedConnectionTimeout) throws NamingException {
		dataSource.setUnreturnedConnectionTimeout(unreturnedConnectionTimeout);
	}

	public void setUsername(String user) throws NamingException {
		dataSource.setUser(user);
	}
	
    public int getNumBusyConnections() throws SQLException{
		return dataSource.getNumBusyConnections();
	}
    public int getNumConnections() throws SQLException{
		return dataSource.getNumConnections();
	}
    public int getNumIdleConnections() throws SQLException{
    	return dataSource.getNumIdleConnections();
    }
    
    public int getNumUnclosedOrphanedConnections() throws SQLException {
    	return dataSource.getNumUnclosedOrphanedConnections();
    }
    
    public int getNumUserPools() throws SQLException {
    	return dataSource.getNumUserPools();
    }
    
    public int getThreadPoolNumActiveThreads() throws SQLException {
    	return dataSource.getThreadPoolNumActiveThreads();
    }
    	
    public int getThreadPoolNumIdleThreads() throws SQLException {
    	return dataSource.getThreadPoolNumIdleThreads();
    }

    public int getThreadPoolNumTasksPending() throws SQLException{
    	return dataSource.getThreadPoolNumTasksPending();
    }
    
    
	
	/**
	 * init and start add nothing to the base class's logging; the c3p0 pool acquires its
	 * connections on its own when first used.
	 */
	public void init(){
		super.init();
	}
	
	public void start(){
		super.start();	
	}
	
	/**
	 * Destroys the pool and closes its connections; a failure is logged, not thrown, and unlike
	 * the base class no stop message is logged.
	 */
	public void stop(){
		try {
			DataSources.destroy(dataSource);
		} catch (SQLException e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	/**
	 * Hands out a pooled connection; closing it returns it to the pool, which DataSourceManager's
	 * afterExcute does for each connection it bound.
	 */
	public Connection getConnection()  throws SQLException {
		return dataSource.getConnection();
	}
	
	
	/**
	 * Lists configuration for dump() under a heading with the runtime class name, since
	 * super.getClass() is the same call as getClass(); the password is not printed.
	 */
	public String toString(){
		ObjectPrinter op = new ObjectPrinter();
		op.section(super.getClass().getSimpleName());
		op.print("driverClass",           dataSource.getDriverClass());
        op.print("acquireRetryDelay",           dataSource.getAcquireRetryDelay());
        op.print("acquireIncrement", dataSource.getAcquireIncrement());
        op.print("automaticTestTable", dataSource.getAutomaticTestTable());
        op.print("checkoutTimeout",    dataSource.getCheckoutTimeout());
        op.print("dataSourceName",    dataSource.getDataSourceName());
        op.print("idleConnectionTestPeriod",    dataSource.getIdleConnectionTestPeriod());
        op.print("preferredTestQuery",dataSource.getPreferredTestQuery());
        op.print("isTestConnectionOnCheckout",    dataSource.isTestConnectionOnCheckout());
        op.print("isTestConnectionOnCheckin", dataSource.isTestConnectionOnCheckin());
        op.print("initialPoolSize",           dataSource.getInitialPoolSize());
        op.print("maxPoolSize",           dataSource.getMaxPoolSize());
        op.print("jdbcUrl",           dataSource.getJdbcUrl());
        op.print("maxConnectionAge",           dataSource.getMaxConnectionAge());
        op.print("maxIdleTime",           dataSource.getMaxIdleTime());
        op.print("user",           dataSource.getUser());
        return op.toString();
	}
}
