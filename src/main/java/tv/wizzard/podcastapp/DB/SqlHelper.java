/*
 * Builds SQL text from an array of column name and type pairs. setTableName must be called before
 * getCreateSql, as ShowDatabase.create does, and each column's type text is copied into the
 * statement as given.
 */
package tv.wizzard.podcastapp.DB;

public class SqlHelper {
	private TableColumn[] mColumns;
	private String mTableName;
	
	public String getCreateSql () {
		StringBuilder builder = new StringBuilder();
		// For columns (a, INTEGER) and (b, TEXT) in table t, this yields "create table t (a
		// INTEGER, b TEXT);".
		builder.append("create table " + mTableName + " (");

		boolean firstColumn = true;
		for (TableColumn c : mColumns) {
			if (!firstColumn) {
				builder.append(", ");
			}
			builder.append(c.columnName + " " + c.columnDataType);
			firstColumn = false;
		}
		builder.append(");");
		
		return builder.toString();
	}
	
	/**
	 * Returns the names alone, joined with ", " in array order.
	 */
	public String getColumns() {
		StringBuilder builder = new StringBuilder();

		boolean firstColumn = true;
		for (TableColumn c : mColumns) {
			if (!firstColumn) {
				builder.append(", ");
			}
			builder.append(c.columnName);
			firstColumn = false;
		}
		
		return builder.toString();
	}
	
	public SqlHelper(TableColumn[] columns) {
		mColumns = columns;
	}
	
	public void setTableName(String tableName) {
		mTableName = tableName;
	}
	
	public static class TableColumn {
		private String columnName;
		private String columnDataType;

		public TableColumn(String columnName, String columnDataType) {
			this.columnName = columnName;
			this.columnDataType = columnDataType;
		}

	}

}
