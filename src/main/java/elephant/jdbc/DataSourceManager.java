package elephant.jdbc;

import elephant.jdbc.datasource.DBDataSource;
import elephant.jdbc.util.JdbcUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one connection per registered data source for each thread, so a unit of work spans every
 * database at once and is committed or rolled back together.
 */
public class DataSourceManager {
	private static Logger logger = LoggerFactory.getLogger(DataSourceManager.class);
	private static List<DBDataSource> dataSources = new ArrayList<DBDataSource>();
	/**
	 * Bound by getConnections and cleared by afterExcute or a failed beforeExcute;
	 * getCurrentConnecton only works between those two points on the same thread.
	 */
	private static ThreadLocal<Connections> threadLocal = new ThreadLocal<>();
	
	public interface Callback{
		Object excute() throws Throwable;
	}
	
	/**
	 * Opens a connection on every data source for this thread and sets auto-commit to the opposite
	 * of useTransaction; any failure closes what was opened and unbinds the thread.
	 */
	public static Connections beforeExcute(boolean useTransaction){
		if(logger.isDebugEnabled()){
			logger.debug("beforeExcute useTransaction:{}",useTransaction);
		}
		Connections conns = null;
		try {
			conns = getConnections();
			conns.setUseTransaction(useTransaction);
			Iterator<Connection> it = conns.getConnections().iterator();
			while (it.hasNext()) {
				Connection conn = it.next();
				// Only flips auto-commit when it differs from the wanted value, sparing a driver
				// call on connections already in the right mode.
				if (conn.getAutoCommit() == useTransaction) {
					conn.setAutoCommit(!useTransaction);
				}
			}
			return conns;
		} catch (Throwable e) {
			logger.error(e.getMessage(),e);
			// Close whatever connections were opened and rethrow.
			if (conns != null) {
				Iterator<Connection> it = conns.getConnections().iterator();
				while (it.hasNext()) {
					
					Connection conn = it.next();
					if (conn != null) {
						JdbcUtil.close(conn);
					}
				}
			}
			threadLocal.set(null);
			throw new RuntimeException("Could not open JDBC Connection for transaction", e);
		}
					
	}
	
	/**
	 * Runs the callback inside a fresh set of connections; connections are always closed and the
	 * thread unbound, whether the callback returns or throws.
	 */
	public static Object excute(boolean useTransaction,Callback callback){
		Connections conns = beforeExcute(useTransaction);
		try{
			Object ret = callback.excute();
			// Commits each connection in order; if a later commit fails, earlier ones stay
			// committed and only the rest are rolled back by afterExcute.
			if(useTransaction){
				 Iterator<Connection> it = conns.getConnections().iterator();
				 while(it.hasNext()){
					  Connection conn = it.next();
					  conn.commit();
				 }
			 }
			afterExcute();
		  	return ret;
		}catch (Throwable e) {
			// Marking rollback before afterExcute makes it roll back instead of commit; without a
			// transaction there is nothing to undo.
			if(conns.isUseTransaction()){
				conns.setNeedRollback(true);
			}
			afterExcute();
			throw new RuntimeException(e.getMessage(),e);
		}
	}
	
	
	/**
	 * Ends the unit of work: commits or rolls back each connection when in a transaction, then
	 * closes all of them and unbinds the thread, and throws if a commit failed. Does nothing if
	 * no connections are bound.
	 */
	public static void afterExcute(){
		Connections conns = threadLocal.get();
		if(conns == null){
			return;
		}
		if(logger.isDebugEnabled()){
			logger.debug("afterExcute isUseTransaction:{} isNeedRollback:{}",conns.isUseTransaction(),conns.isNeedRollback());
		}
		SQLException commitError = null;
		try{
			Iterator<Connection> it = conns.getConnections().iterator();
			while(it.hasNext()){
				Connection conn = it.next();
				if(conns.isUseTransaction()){
			  		try{
			  			if(conns.isNeedRollback()){
			  				conn.rollback();
			  			}else{
			  				conn.commit();
			  			}
			  		}catch (SQLException e) {
			  			// A failing commit or rollback on one connection is logged and does not
			  			// stop the others; a failed commit is thrown once all are closed.
			  			logger.error(e.getMessage(), e);
			  			if(!conns.isNeedRollback() && commitError == null){
			  				commitError = e;
			  			}
					}
				}
			}
		}catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}finally{
			// Closing and unbinding happen even when the loop above throws, so a thread never
			// keeps stale connections.
			Iterator<Connection> it = conns.getConnections().iterator();
			while(it.hasNext()){
				Connection conn = it.next();
				JdbcUtil.close(conn);
			}
			threadLocal.set(null);
		}
		  	
		if(commitError != null){
			throw new RuntimeException("Could not commit JDBC Connection", commitError);
		}
	}
	
	/**
	 * Returns connections in registration order, so index i in getCurrentConnecton maps to the
	 * i-th added data source. If one source fails, the connections already opened are closed.
	 */
	private static List<Connection> getAllConnections() throws SQLException{
		List<Connection> list = new ArrayList<>();
		for(DBDataSource dataSource : dataSources){
			try{
				list.add( dataSource.getConnection());
			}catch (SQLException e) {
				list.forEach(JdbcUtil::close);
				throw e;
			}
		}
		return list;
	}
	
	/**
	 * Replaces whatever set was bound to this thread without closing it; callers must finish the
	 * previous set first.
	 */
	public static Connections getConnections() throws SQLException{
		if(dataSources == null || dataSources.isEmpty()){
			throw new RuntimeException("DBDataSource canot empty");
		}
		Connections conns = new Connections();
		conns.setConnections(getAllConnections());
		threadLocal.set(conns);
		return conns;
	}
	
	/**
	 * Throws when no connections are bound to the current thread, such as outside excute.
	 */
	public  static Connection getCurrentConnecton(int index) throws SQLException{
		Connections conns = threadLocal.get();
		if(conns == null){
			throw new IllegalArgumentException("Connection not found.index:" + index);
		}
		return conns.getConnection(index);
	}
	
	/**
	 * Not synchronized; register all data sources before threads start executing.
	 */
	public static void addDataSource(DBDataSource dataSource){
		dataSources.add(dataSource);
	}
	
	public static void dump(){
		 Iterator<DBDataSource> it = dataSources.iterator();
		 while(it.hasNext()){
			 DBDataSource dataSource = it.next();
			 logger.debug(dataSource.toString());
		 }
	}
}
