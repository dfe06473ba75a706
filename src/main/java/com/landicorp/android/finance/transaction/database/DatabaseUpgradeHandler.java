/*
 * Lets the application migrate a table whose declared fields changed; it is given the former
 * column names, and the open database through UpgradeContext.
 */
package com.landicorp.android.finance.transaction.database;

import android.database.sqlite.SQLiteDatabase;
import java.util.List;

/**
 * Called when a table's declared fields differ from its columns. The handler may change the table
 * (addColumn, addColumns); if it still differs afterwards, it is rebuilt and loses its rows.
 */
public interface DatabaseUpgradeHandler {
	void onBeforeTableFieldsChanged(DatabaseTable table, UpgradeContext context, List<String> oldFields);

	/**
	 * Wraps the database the loader opened; one instance serves every table of a load.
	 */
	public static class UpgradeContext {
		private final SQLiteDatabase database;

		public UpgradeContext(SQLiteDatabase database) {
			this.database = database;
		}

		public SQLiteDatabase getDatabase() {
			return database;
		}
	}
}
