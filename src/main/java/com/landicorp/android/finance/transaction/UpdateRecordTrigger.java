/*
 * Updates one database record when triggered, with the table name and record id resolved as values
 * from the data manager at that moment.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.step.DataConfig;

/**
 * Updates the record whose primary key is the record value with the data configs.
 */
class UpdateRecordTrigger extends RecordTrigger {
	private ValueGetter tableName;
	private ValueGetter recordId;

	@Override
	public boolean execute(DataManager context) {
		// Both setters must have been called before execute; an unknown table makes the trigger
		// report failure.
		DatabaseTable table = context.getDBManager().getTable(tableName.getValue(context));
		if (table == null)
			return false;
		DBRecord record = new DBRecord();
		// The record carries the table's primary key with the resolved id, then one entry per data
		// config.
		record.add(table.getPrimaryKey(), recordId.getValue(context));
		for (DataConfig data : getDataConfigs())
			record.add(data.getId(), data.getValue(context));
		return table.modifyRecord(record);
	}

	void setTableName(String tableName) {
		this.tableName = ValueGetterCreator.create(tableName);
	}

	void setRecordId(String recordId) {
		this.recordId = ValueGetterCreator.create(recordId);
	}
}
