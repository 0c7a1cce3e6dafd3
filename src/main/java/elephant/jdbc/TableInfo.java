/*
 * Holds a table's primary-key columns and answers whether a column name is one of them, by a
 * case-sensitive linear scan over the list.
 */
package elephant.jdbc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TableInfo {
	public static class PrimaryKey{
		public int keySeq;
		public String name;
		public String columnName;
	}
	/**
	 * The list is shared, not copied: getPrimaryKeys returns it as is and setPrimaryKeys stores
	 * the caller's list.
	 */
	private List<PrimaryKey> primaryKeys = new ArrayList<>();
	
	public boolean isPrimaryKey(String columnName){
		Iterator<PrimaryKey> it = primaryKeys.iterator();
		while(it.hasNext()){
			PrimaryKey primaryKey = it.next();
			if(primaryKey.columnName.equals(columnName)){
				return true;
			}
		}
		return false;
	}
	public List<PrimaryKey> getPrimaryKeys() {
		return primaryKeys;
	}
	public void setPrimaryKeys(List<PrimaryKey> primaryKeys) {
		this.primaryKeys = primaryKeys;
	}
	
}
