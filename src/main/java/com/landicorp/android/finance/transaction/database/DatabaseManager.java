/*
 * Registers tables and views by name in load order and tracks one default; only classes in this
 * package can add entries. A name that is added again replaces the earlier entry.
 */
package com.landicorp.android.finance.transaction.database;

import android.database.sqlite.SQLiteDatabase;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tables and views of the database, by name. The default table is the one marked
 * default="true", or else the first one.
 */
public class DatabaseManager {
	private final SQLiteDatabase database;
	private final Map<String, DatabaseTable> tables = new LinkedHashMap<String, DatabaseTable>();
	private DatabaseTable defaultTable;

	DatabaseManager(SQLiteDatabase database) {
		this.database = database;
	}

	void addTable(DatabaseTable table, boolean isDefault) {
		tables.put(table.getName(), table);
		// The first entry becomes the default until one flagged isDefault replaces it, and the
		// last flagged one wins.
		if (isDefault || defaultTable == null)
			defaultTable = table;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public DatabaseTable getTable(String name) {
		return tables.get(name);
	}

	public DatabaseTable getDefaultTable() {
		return defaultTable;
	}
}
