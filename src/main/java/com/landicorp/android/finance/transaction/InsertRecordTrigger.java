/*
 * A record trigger that builds one database record from its data configs and inserts it. Each
 * config's id and its value, evaluated against the given DataManager, become a field. The table is
 * looked up by an evaluated name when one was set, otherwise the default table is used.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.step.DataConfig;

class InsertRecordTrigger extends RecordTrigger {

    private ValueGetter tableName;

    @Override
    public boolean execute(DataManager context) {
        DBRecord record = new DBRecord();
        for (DataConfig data : getDataConfigs()) {
            record.add(data.getId(), data.getValue(context));
        }
        DatabaseTable table;
        if (tableName != null) {
            table = context.getDBManager().getTable(tableName.getValue(context));
        } else {
            table = context.getDBManager().getDefaultTable();
        }
        // Returns false when no table resolves; otherwise it returns whatever addRecord reports.
        if (table == null) {
            return false;
        }
        return table.addRecord(record);
    }

    /**
     * The name is wrapped in a ValueGetter so it is resolved against the context at each
     * execution.
     */
    public void setTableName(String tableName) {
        this.tableName = ValueGetterCreator.create(tableName);
    }

}
