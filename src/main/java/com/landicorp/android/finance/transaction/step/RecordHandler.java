/*
 * Builds one DBRecord per call from the configured data items, keyed by each item's id. It adds
 * the record to the named table, or to the manager's default table when no name is set, and then
 * runs each trigger whose when attribute matches the outcome. Triggers marked "fail" run only when
 * saving failed; all others run only when it succeeded.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.RecordTrigger;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import java.util.ArrayList;
import java.util.List;

/**
 * A record element: saves one row built from its data into its table (the default table without
 * a name), then runs its triggers.
 */
public class RecordHandler {
	private String name;
	private String databaseTableName;
	private final List<DataConfig> dataConfigs = new ArrayList<DataConfig>();
	private final List<RecordTrigger> triggers = new ArrayList<RecordTrigger>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDatabaseTableName(String databaseTableName) {
		this.databaseTableName = databaseTableName;
	}

	public void addDataConfig(DataConfig config) {
		dataConfigs.add(config);
	}

	public void addTrigger(RecordTrigger trigger) {
		triggers.add(trigger);
	}

	public boolean saveRecord(TransactionContext context) {
		DatabaseTable table = databaseTableName == null ? context.getDBManager().getDefaultTable()
				: context.getDBManager().getTable(databaseTableName);
		DBRecord record = new DBRecord();
		for (DataConfig data : dataConfigs)
			record.add(data.getId(), data.getValue(context));
		// A table that cannot be found counts as a failed save, so the "fail" triggers still run.
		boolean saved = table != null && table.addRecord(record);
		for (RecordTrigger trigger : triggers) {
			// A trigger runs when the save outcome differs from its being a fail trigger. With
			// saved=true, every trigger except "fail" runs; with saved=false, only the "fail" ones
			// run. A null when behaves like any non-fail value.
			if (saved != "fail".equals(trigger.getWhen()))
				trigger.execute(context);
		}
		return saved;
	}
}
