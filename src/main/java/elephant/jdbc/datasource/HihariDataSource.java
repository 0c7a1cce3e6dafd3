/*
 * Adapts a HikariCP HikariDataSource to the DBDataSource contract so DataSourceManager can draw
 * pooled connections from it. Each setter forwards one property to the pool. The no-argument
 * Hikari constructor builds the pool lazily on the first getConnection, so the settings should all
 * be made before that call. toString feeds dump(), and stop closes the pool.
 */
package elephant.jdbc.datasource;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.metrics.MetricsTrackerFactory;

import elephant.jdbc.util.ObjectPrinter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HihariDataSource extends DBDataSource{
	private static Logger logger = LoggerFactory.getLogger(HihariDataSource.class);
	/**
	 * The wrapped Hikari pool; it is also its own configuration object, so setters and getters act
	 * on it directly.
	 */
	private HikariDataSource dataSource;
	
	public HihariDataSource(){
		dataSource = new HikariDataSource();	
	}
	
	
	/**
	 * Hikari uses a DataSource class when one is named here; otherwise it opens connections
	 * through the driver class and jdbcUrl.
	 */
	public  void setDataSourceClassName(String name){
		dataSource.setDataSourceClassName(name);
	}
	public  void setDriverClassName(String  driverClassName){
		dataSource.setDriverClassName(driverClassName);
	}
	/**
	 * Milliseconds an idle connection may sit above minimumIdle before Hikari retires it.
	 */
	public   void   setIdleTimeout(long  idleTimeoutMs){
		dataSource.setIdleTimeout(idleTimeoutMs);
	}
	
	public void    setJdbcUrl(String  jdbcUrl) throws NamingException{
		dataSource.setJdbcUrl(jdbcUrl);
	}
	public   void    setCatalog(String  catalog){
		dataSource.setCatalog(catalog);
	}
	public   void    setConnectionTestQuery(String  connectionTestQuery){
		dataSource.setConnectionTestQuery(connectionTestQuery);
	}
	/**
	 * SQL that Hikari runs once on each new connection before the connection enters the pool.
	 */
	public  void    setConnectionInitSql(String  connectionInitSql){
		dataSource.setConnectionInitSql(connectionInitSql);
	}
	/**
	 * Milliseconds getConnection waits before failing with SQLException; DataSourceManager then
	 * closes the connections it already opened and rethrows.
	 */
	public  void    setConnectionTimeout(long  connectionTimeoutMs){
		dataSource.setConnectionTimeout(connectionTimeoutMs);
	}
	public   void    setValidationTimeout(long  validationTimeoutMs){
		dataSource.setValidationTimeout(validationTimeoutMs);
	}
	
	
	/**
	 * Passes a property to the DataSource class set by setDataSourceClassName, or to the driver
	 * when connecting by jdbcUrl.
	 */
	public   void  addDataSourceProperty(String  propertyName, Object  value){
		dataSource.addDataSourceProperty(propertyName, value);
	}
	
	public void    setDataSourceJNDI(String  jndiDataSource){
		dataSource.setDataSourceJNDI(jndiDataSource);
	}
	
	/**
	 * Default auto-commit for new connections; DataSourceManager's beforeExcute still switches
	 * each connection to the mode the unit of work needs.
	 */
	public void    setAutoCommit(boolean  isAutoCommit){
		dataSource.setAutoCommit(isAutoCommit);
	}

	public void    setAllowPoolSuspension(boolean  isAllowPoolSuspension){
		dataSource.setAllowPoolSuspension(isAllowPoolSuspension);
	}
	
	public   void     setInitializationFailFast(boolean  failFast){
		dataSource.setInitializationFailFast(failFast);
	}
	
	public void    setIsolateInternalQueries(boolean  isolate){
		dataSource.setIsolateInternalQueries(isolate);
	}
	
	public void    setMetricsTrackerFactory(MetricsTrackerFactory  metricsTrackerFactory){
		dataSource.setMetricsTrackerFactory(metricsTrackerFactory);
	}
	
	public void    setMetricRegistry(Object  metricRegistry){
		dataSource.setMetricRegistry(metricRegistry);
	}
	
	public void    setHealthCheckRegistry(Object  healthCheckRegistry){
		dataSource.setHealthCheckRegistry(healthCheckRegistry);
	}
	
	public void    setHealthCheckProperties(Properties  healthCheckProperties){
		dataSource.setHealthCheckProperties(healthCheckProperties);
	}
	
	public void    addHealthCheckProperty(String  key, String  value){
		dataSource.addHealthCheckProperty(key, value);
	}
	
	public void    setReadOnly(boolean  readOnly){
		dataSource.setReadOnly(readOnly);
	}

	public void    setRegisterMbeans(boolean  register){
		dataSource.setRegisterMbeans(register);
	}
	
	/**
	 * Milliseconds a connection may stay out of the pool before Hikari logs a possible leak; 0
	 * turns detection off.
	 */
	public void    setLeakDetectionThreshold(long  leakDetectionThresholdMs){
		dataSource.setLeakDetectionThreshold(leakDetectionThresholdMs);
	}
	
	/**
	 * Milliseconds after which Hikari retires a connection once it is returned; 1800000 is half an
	 * hour.
	 */
	public void    setMaxLifetime(long  maxLifetimeMs){
		dataSource.setMaxLifetime(maxLifetimeMs);
	}

	/**
	 * Upper bound on the connections, idle and in use, that Hikari keeps open.
	 */
	public void    setMaximumPoolSize(int  maxPoolSize){
		dataSource.setMaximumPoolSize(maxPoolSize);
	}
	
	public void    setMinimumIdle(int  minIdle){
		dataSource.setMinimumIdle(minIdle);
	}
	

	
	public void   setPoolName(String  poolName){
		dataSource.setPoolName(poolName);
	}
	
	public void    setScheduledExecutorService(ScheduledThreadPoolExecutor  executor){
		dataSource.setScheduledExecutorService(executor);
	}
	
	/**
	 * Takes the name of a java.sql.Connection isolation constant, such as
	 * TRANSACTION_READ_COMMITTED.
	 */
	public void    setTransactionIsolation(String  isolationLevel){
		dataSource.setTransactionIsolation(isolationLevel);
	}
	
	public void      setPassword(String password) throws NamingException {
		dataSource.setPassword(password);
	}
	
	public void   setUsername(String  username){
		dataSource.setUsername(username);
	}
	
	public void    setThreadFactory(ThreadFactory  threadFactory){
		dataSource.setThreadFactory(threadFactory);
	}

	/**
	 * The first call starts the pool from the settings made so far; each later call hands out a
	 * pooled connection whose close returns it to the pool.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}
	
	
	public  void init(){
		super.init();
	}
	
	public void start(){
		super.start();	
	}
	
	/**
	 * Logs the stop, then closes the Hikari pool and its connections.
	 */
	public void stop(){
		super.stop();
		dataSource.close();
	}
	
	/**
	 * Lists configuration for dump() under the runtime class name; the password is left out.
	 */
	public String toString(){
		ObjectPrinter op = new ObjectPrinter();
		op.section(super.getClass().getSimpleName());
        op.print("DriverClassName",          dataSource.getDriverClassName());
        op.print("Catalog",          dataSource.getCatalog());
        op.print("ConnectionInitSql",          dataSource.getConnectionInitSql());
        op.print("ConnectionTestQuery",          dataSource.getConnectionTestQuery());
        op.print("ConnectionTimeout",          dataSource.getConnectionTimeout());
        op.print("DataSourceClassName",          dataSource.getDataSourceClassName());
        op.print("DataSourceJNDI",          dataSource.getDataSourceJNDI());
        op.print("IdleTimeout",          dataSource.getIdleTimeout());
        op.print("JdbcUrl",          dataSource.getJdbcUrl());
        op.print("LeakDetectionThreshold",          dataSource.getLeakDetectionThreshold());
        op.print("MaximumPoolSize",          dataSource.getMaximumPoolSize());
        op.print("MaxLifetime",          dataSource.getMaxLifetime());
        op.print("MinimumIdle",          dataSource.getMinimumIdle());
        op.print("PoolName",          dataSource.getPoolName());
        op.print("TransactionIsolation",          dataSource.getTransactionIsolation());
        op.print("Username",          dataSource.getUsername());
        return op.toString();
	}
}
