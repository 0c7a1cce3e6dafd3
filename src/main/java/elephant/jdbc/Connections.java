package elephant.jdbc;

import java.sql.Connection;
import java.util.List;

/**
 * The connections that DataSourceManager binds to one thread for a unit of work, one per data
 * source in the order the sources were registered.
 */
public class Connections {
	private List<Connection> connections;
	private boolean useTransaction;
	private boolean needRollback;

	/**
	 * The index is the source's position in registration order, so 0 is the first source added to
	 * DataSourceManager.
	 */
	public Connection getConnection(int index){
		return connections.get(index);
	}
	public List<Connection> getConnections() {
		return connections;
	}
	public void setConnections(List<Connection> connections) {
		this.connections = connections;
	}
	public boolean isUseTransaction() {
		return useTransaction;
	}
	public void setUseTransaction(boolean useTransaction) {
		this.useTransaction = useTransaction;
	}
	public boolean isNeedRollback() {
		return needRollback;
	}
	/**
	 * When set, afterExcute rolls every connection back instead of committing, as
	 * DataSourceManagerTest shows.
	 */
	public void setNeedRollback(boolean needRollback) {
		this.needRollback = needRollback;
	}
}
