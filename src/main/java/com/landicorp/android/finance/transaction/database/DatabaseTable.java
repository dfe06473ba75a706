/*
 * Wraps one SQLite table (name, column list, optional primary key) so callers can create, rebuild,
 * read and write it without writing SQL. The package-private setters and FieldConfig fill in the
 * table's shape first. init, load or upgrade then binds the SQLiteDatabase and creates the table,
 * keeps it, or drops and recreates it after comparing the live columns with the configured list.
 * Rows go in as DBRecord name/value lists or as objects read by reflection. makeFieldData turns
 * either form into (name, value) pairs, and the make*Sql and make*Args helpers turn those pairs
 * into placeholder SQL with a matching argument array. Reads select the configured columns in list
 * order and copy each one by index as a string, so fields must be non-null and db must be bound
 * before any query.
 */
package com.landicorp.android.finance.transaction.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Pair;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.util.DataBuilder;
import com.landicorp.android.finance.transaction.util.DataFactory;
import com.landicorp.android.finance.transaction.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <pre>
 * 
 * DatabaseTable-数据表
 * 
 * 	* 内容的清空
 * 	* 内容的新增（不检测是否存在）
 * 	* 数据记录的修改
 * 	* 按key删除记录
 * 	* DBRecord删除记录
 * 	* 遍历记录
 * 	* 按条件查找记录个数
 * 	* 读取DBRecord列表
 * 	* 按id获取DBRecord
 * 	* 建表语句及insert、update、delete语句自动生成
 * 	* 对Table的更新检测
 * 
 * </pre>
 */
public class DatabaseTable {
	//数据表字段列表
	private List<String> fields;
	//数据表名
	private String name;
	//数据表主键
	private String primaryKey;
	//需要转义的字段列表
	private List<String> escapes;
	
	/**
	 * Class name handed to DataBuilder.createData when rows are read back as objects; set through
	 * setObjectRecordClass.
	 */
	private String objectClass;
	
	/**
	 * Bound by init or load; every other method uses it without a null check.
	 */
	private SQLiteDatabase db;
	//实时查询次数
	private int queryTimes = 0;
	
	/**
	 * Returns the table's own list rather than a copy, so changes to it alter the columns that
	 * later queries and table creation use.
	 */
	protected List<String> getFields(){
		return fields;
	}
	
	protected void execSQL(String sql){
		db.execSQL(sql);
	}
	
	/**
	 * If the live columns differ from the configured ones, the table is dropped and recreated,
	 * which discards every existing row.
	 */
	public void init(SQLiteDatabase db){
		this.db = db;
		if (!exists()) {
			createTable();
		} else {
			if (isCurrentTableOld(null)){
				dropTable();
				createTable();
			}
		}
	}
	
	/**
	 * Returns false only when the table was missing and had to be created here; it does not
	 * compare columns, which is upgrade's job.
	 */
	boolean load(SQLiteDatabase db){
		this.db = db;
		if (!exists()) {
			createTable();
			return false;
		}
		return true;
	}
	
	/**
	 * 升级数据表。字段一致时无须升级；否则先交给upgradeHandler处理，
	 * 处理后仍不一致（或没有upgradeHandler）时重建数据表，即先删后建。
	 */
	void upgrade(DatabaseUpgradeHandler upgradeHandler, DatabaseUpgradeHandler.UpgradeContext upgradeContext){
		// Filled by isCurrentTableOld with the live column names, so the handler can see the
		// table's current shape.
		List<String> oldFields = new ArrayList<String>();
		if (isCurrentTableOld(oldFields)) {
			if (upgradeHandler != null) {
				upgradeHandler.onBeforeTableFieldsChanged(this, upgradeContext, oldFields);
				// The handler may already have brought the table in line, for example through
				// addColumns; the table is rebuilt only if the columns still differ.
				if (isCurrentTableOld(null)){
					dropTable();
					createTable();
				}
			} else {
				dropTable();
				createTable();
			}
		}
	}
	
	/**
	 * The ALTER runs first, so if it throws, fields stays unchanged. The same string is used both
	 * as the SQL column definition and as the list entry, and it is not added twice.
	 */
	public void addColumn(String columnInfo){
		db.execSQL("ALTER TABLE " + this.name + " ADD COLUMN " + columnInfo);
		if (!fields.contains(columnInfo)){
			fields.add(columnInfo);
		}
	}
	
	public void addColumns(String... columns){
		// SQLite adds one column per ALTER TABLE.
		for (String field : columns){
			db.execSQL("ALTER TABLE " + this.name + " ADD COLUMN " + field);
		}
		// The list is updated only after every ALTER has succeeded. If one fails partway, the
		// earlier columns already exist in the table but are missing from fields.
		for (String field : columns){
			if (!fields.contains(field)){
				fields.add(field);
			}
		}
	}
	
	/**
	 * 清空表
	 */
	public void clear(){
		// Removes every row but keeps the table and its columns.
		db.execSQL("delete from " + this.name);
	}
	
	//逐条遍历记录，由handler调用next()推进到下一条
	public boolean foreachRecord(String where, EachRecordHandler handler){
		// where is inserted as raw SQL text with no bound arguments; null selects all rows.
		Cursor cur = db.query(this.name, getFieldNameArray(), where, null, null, null, null);
		// When there is at least one row, the open cursor passes to the handler and is closed by
		// its next() after the last row. With no rows, the handler is never called and false is
		// returned.
		if (cur != null && cur.getCount() != 0){
			handler.setCursor(cur);
			handler.setFields(this.fields);
			handler.next();
			return true;
		}else{
			closeCursor(cur);
			return false;
		}
	}
	
	public Cursor query(String[] fields, String where){
		return db.query(this.name, fields, where, null, null, null, null);
	}
	
	/**
	 * A subclass implements handleRecord and calls next() to move on. The walk is driven from the
	 * handler, so the cursor stays open until next() runs past the last row.
	 */
	public abstract static class EachRecordHandler{
		private Cursor cur;
		private List<String> fields;
		private DBRecord currentRecord;
		
		private void setCursor(Cursor cur){
			this.cur = cur;
		}
		private void setFields(List<String> fields){
			this.fields = fields;
		}
		protected abstract void handleRecord(DBRecord record);
		
		protected int getCount(){
			return cur.getCount();
		}
		
		protected int getPosition(){
			return cur.getPosition();
		}
		
		/**
		 * onBeforeNext sees the previous record before the cursor advances. After the last row,
		 * cur is closed and cleared and onDone runs, so any further call throws IllegalStateException.
		 */
		public void next(){
			// Runs for the record handled last, before the cursor moves, so the hook also fires
			// for the final record before onDone.
			if (currentRecord!=null){
				onBeforeNext(currentRecord);
			}
			if (cur == null)
				throw new IllegalStateException();
			if (cur.moveToNext()){
				currentRecord = new DBRecord();
				// Column i of the cursor maps to fields.get(i) because the query selected
				// getFieldNameArray(), which keeps the list order.
				for (int i=0; i<fields.size(); i++){
					currentRecord.add(fields.get(i), cur.getString(i));
				}
				handleRecord(currentRecord);
			}else{
				cur.close();
				cur = null;
				fields = null;
				onDone();
			}
			
		}
		
		protected void onBeforeNext(DBRecord record){/*空实现*/}
		protected void onDone(){/*空实现*/}
	};
	
	/**
	 * 注意，只从指定位置按指定数量取，使用完毕后最大数量的DBRecord仍然会占用虚拟机中的空间，因此分页读取是建议取数量不要太多
	 */
	public List<DBRecord> readRecord(int from, int maxSize){
		// A negative from reads every row. For from=10 and maxSize=5, the selection becomes "
		// rowid >= 10 LIMIT 5", which gives up to five rows whose rowid is at least 10. Because
		// rowids can have gaps, this is not a row offset.
		boolean needLimit = from >=0;
		String condition = null;
		if (needLimit) condition = " rowid >= " + from + " LIMIT " + maxSize;
		Cursor cur = db.query(name, getFieldNameArray(), condition, null, null, null, null);
		List<DBRecord> dataList = new ArrayList<DBRecord>();
		while (cur.moveToNext()){
			DBRecord data = new DBRecord();
			for(int i=0; i<fields.size(); i++){
				data.add(fields.get(i), cur.getString(i));
			}
			dataList.add(data);
		}
		closeCursor(cur);
		return dataList;
	}
	
	public DBRecord findRecordById(String id){
		// The key is bound as a query argument, so it needs no quoting.
		Cursor cur = db.query(name, getFieldNameArray(), primaryKey + " = ?", new String[]{String.valueOf(id)}, null, null, null);
		// Only the first matching row is used; null is returned when none match.
		if ( cur!=null && cur.getCount()!=0){
			cur.moveToFirst();
			DBRecord data = new DBRecord();
			for(int i=0; i<fields.size(); i++){
				data.add(fields.get(i), cur.getString(i));
			}
			closeCursor(cur);
			return data;
		}
		closeCursor(cur);
		return null;
	}
	
	public List<DBRecord> findRecords(String where){
		Cursor cur = db.query(name, getFieldNameArray(), where, null, null, null, null);
		List<DBRecord> dataList = new ArrayList<DBRecord>();
		while (cur.moveToNext()){
			DBRecord data = new DBRecord();
			for(int i=0; i<fields.size(); i++){
				data.add(fields.get(i), cur.getString(i));
			}
			dataList.add(data);
		}
		closeCursor(cur);
		return dataList;
	}
	
	/**
	 * getRecordCount returns -1 when the count query yields no row, and that case also counts as
	 * false.
	 */
	public boolean contains(String where){
		int count = getRecordCount(where);
		if (count>0){
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * Plain insert with no existence check. A duplicate primary key makes execSQL throw an
	 * SQLException, which is logged and returns false; an empty record gives null SQL and also
	 * returns false.
	 */
	public boolean addRecord(DBRecord data){
		String sql = null;
		try{
			List<Pair<String, String>> fieldData = makeFieldData(data);
			sql = makeInsertSql(fieldData);
			Log.d("ADD RECORD",sql);
			if (sql == null){
				return false;
			}
			db.execSQL(sql, makeInsertArgs(fieldData));
			return true;
		}catch(SQLException sqe){
			Log.e("DatabaseTable sql:" , sql);
			LogUtil.printStackTrace(DATABASETABLE, sqe);
			return false;
		}
	}

	/**
	 * Updates the row picked by the primary key. For fields id, amt with record id=5, amt=10, the
	 * SQL is "update T set amt=? where id = ?;" with args [10, 5]. It returns true even when no
	 * row matched or no SQL was built.
	 */
	public boolean modifyRecord(DBRecord data){
		String sql = null;
		try{
			List<Pair<String, String>> fieldData = makeFieldData(data);
			sql = makeUpdateSql(fieldData);
			if (sql != null){
				db.execSQL(sql, makeUpdateArgs(fieldData));
			}
			return true;
		}catch(SQLiteException sqe){
			Log.w("DatabaseTable sql:" , sql);
			LogUtil.printStackTrace(DATABASETABLE, sqe);
			return false;
		}
	}
	
	/**
	 * Same rowid paging as readRecord. Each row becomes an object of objectClass whose members are
	 * set by column name. A reflection failure stops the loop and returns the objects collected so
	 * far.
	 */
	public <T> List<T> readObjectRecord(int from, int maxSize){
		boolean needLimit = from >=0;
		String condition = null;
		if (needLimit) condition = " rowid >= " + from + " LIMIT " + maxSize;
		Cursor cur = db.query(name, getFieldNameArray(), condition, null, null, null, null);
		List<T> dataList = new ArrayList<T>();
		DataBuilder builder = new DataBuilder();
		try {
			while (cur.moveToNext()){
				@SuppressWarnings("unchecked")
				T data = (T)builder.createData(this.objectClass);
				for(int i=0; i<fields.size(); i++){
					builder.setMember(fields.get(i), cur.getString(i));
				}
				dataList.add(data);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		closeCursor(cur);
		return dataList;
	}
	
	/**
	 * Returns null when no row has the key or when building the object fails.
	 */
	public <T> T findObjectRecordById(String id){
		Cursor cur = db.query(name, getFieldNameArray(), primaryKey + " = ?", new String[]{String.valueOf(id)}, null, null, null);
		if (!cur.moveToFirst()){
			closeCursor(cur);
			return null;
		}
		DataBuilder builder = new DataBuilder();
		try {
			T data = (T)(builder.createData(this.objectClass));
			for(int i=0; i<fields.size(); i++){
				builder.setMember(fields.get(i), cur.getString(i));
			}
			closeCursor(cur);
			return data;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		closeCursor(cur);
		return null;
	}

	
	/**
	 * makeFieldData returns null when reading the object's members fails, and that case returns
	 * false. An object with no members builds no SQL but still returns true.
	 */
	public  boolean addObjectRecord(Object data) {
		try {
			List<Pair<String, String>> fieldData = makeFieldData(data);
			if (fieldData == null)
				return false;
			String sql = makeInsertSql(fieldData);
			if (sql != null)
				db.execSQL(sql, makeInsertArgs(fieldData));
			return true;
		} catch (SQLiteException sqe) {
			LogUtil.printStackTrace(DATABASETABLE, sqe);
			return false;
		}
	}
	
	public boolean modifyObjectRecord(Object data){
		try{
			List<Pair<String, String>> fieldData = makeFieldData(data);
			if (fieldData == null)
				return false;
			String sql = makeUpdateSql(fieldData);
			if (sql != null)
				db.execSQL(sql, makeUpdateArgs(fieldData));
			return true;
		}catch(SQLiteException sqe){
			LogUtil.printStackTrace(DATABASETABLE, sqe);
			return false;
		}
	}
	
	/**
	 * Without a configured primary key, nothing is deleted and false is returned. A null key
	 * produces an "is null" clause with no bound argument.
	 */
	public boolean deleteRecord(String key){
		if (primaryKey == null){
			return false;
		}
		List<Pair<String, String>> fieldData = new ArrayList<Pair<String, String>>();
		fieldData.add(new Pair<String, String>(this.primaryKey, key));
		try{
			String sql = makeDeleteSql(fieldData);
			if (sql != null)
				db.execSQL(sql, makeDeleteArgs(fieldData));
			return true;
		}catch(SQLiteException sqe){
			LogUtil.printStackTrace(DATABASETABLE, sqe);
			return false;
		}
	}
	
	/**
	 * Deletes the rows that match every field of the record, joined with AND. For id=3, memo=null,
	 * the SQL is "delete from T where id=? and memo is null ;" with args [3].
	 */
	public boolean deleteRecord(DBRecord data){
		try{
			List<Pair<String, String>> fieldData = makeFieldData(data);
			String sql = makeDeleteSql(fieldData);
			if (sql != null)
				db.execSQL(sql, makeDeleteArgs(fieldData));
			return true;
		}catch(SQLiteException sqe){
			LogUtil.printStackTrace(DATABASETABLE, sqe);
			return false;
		}
	}
	
	/**
	 * Like deleteRecord(DBRecord), but the pairs come from the object's members; a reflection
	 * failure returns false.
	 */
	public boolean deleteObjectRecord(Object data){
		try{
			List<Pair<String, String>> fieldData = makeFieldData(data);
			if (fieldData == null)
				return false;
			String sql = makeDeleteSql(fieldData);
			if (sql != null)
				db.execSQL(sql, makeDeleteArgs(fieldData));
			return true;
		}catch(SQLiteException sqe){
			LogUtil.printStackTrace(DATABASETABLE, sqe);
			return false;
		}
	}
	
	public String getName(){
		return this.name;
	}

	void setName(String name){
		this.name = name;
	}
	
	void setObjectRecordClass(String className){
		this.objectClass = className;
	}
	
	public String getPrimaryKey(){
		return primaryKey;
	}
	
	void setPrimaryKey(String key){
		this.primaryKey = key;
	}
	
	/**
	 * Unlike addColumn, duplicates are not checked, so adding the same name twice repeats the
	 * column in queries and in the create statement.
	 */
	void addField(String field){
		if (fields == null){
			fields = new ArrayList<String>();
		}
		fields.add(field);
	}
	

	private boolean exists(){
		// The count query always returns exactly one row; the table name is placed directly inside
		// the quotes.
		String rawQuery = "select count(0) from sqlite_master where type = 'table' and tbl_name = '" + name +"'";
		Cursor cur = db.rawQuery(rawQuery, null);
		boolean retval = false;
		while (cur.moveToNext()){
			retval = (cur.getInt(0) > 0 );
		}
		closeCursor(cur);
		return retval;
	}
	
	
	/**
	 * Returns true when the live columns differ from fields, and also on any exception, such as
	 * when the table does not exist. When it returns true after a successful query, the live
	 * column names are copied into outExistFields if that list was supplied.
	 */
	private boolean isCurrentTableOld(List<String> outExistFields){
		try{
			// The extra aggregate column makes the query return one row even for an empty table,
			// so the column names can be read. queryTimes only changes the text of that
			// expression, and the column always comes last.
			Cursor cur = db.query(this.name, new String[]{"*", "count(" + queryTimes + ") __db__count_" }, null, null, null, null, null);
			++queryTimes;
			// For a table with columns id and amt, the cursor has 3 columns and newColumnCount is
			// 2; the trailing count column is cut off below.
			int newColumnCount = cur.getColumnCount() - 1;
			if(newColumnCount <= 0) {
				closeCursor(cur);
				return true;
			}
			List<String> columnExists = Arrays.asList(Arrays.copyOfRange(cur.getColumnNames(), 0, newColumnCount));
			
			// For fields [id, amt, memo] against live [id, amt], the live columns lack memo, so
			// the table is old. For live [id, amt, old] against fields [id, amt], every field is
			// present but 3 ≠ 2, so it is old as well.
			if (!columnExists.containsAll(fields)){//新增字段
				if (outExistFields != null){
					outExistFields.addAll(columnExists);
				}
				closeCursor(cur);
				return true;
			}else if (newColumnCount != fields.size()){//删除字段or字段名发生调整
				if (outExistFields != null){
					outExistFields.addAll(columnExists);
				}
				closeCursor(cur);
				return true;
			}
			closeCursor(cur);
			
			return false;
		}catch(Exception ex){
			Log.w(DATABASETABLE, "field changed ! ");
			return true;
		}
	}
	
	protected void createTable(){
		db.execSQL("create table " + this.name + "(" + makeFieldConfigSql()+ ");");
	}
	
	protected void dropTable(){
		db.execSQL("drop table " + this.name);
	}
	
	/**
	 * A DBRecord gives pairs in foreachField order. Any other object is read through
	 * DataFactory.getStringMembers, and null is returned if reflection fails.
	 */
	private List<Pair<String, String>> makeFieldData(Object data){
		if (data instanceof DBRecord){
			final List<Pair<String, String>> info = new ArrayList<Pair<String, String>>();
			((DBRecord)data).foreachField(new DBRecord.FieldHandler(){
				public boolean handle(String fieldName, String fieldValue){
					info.add(new Pair<String, String>(fieldName, fieldValue));
					return false;
				}
			});
			return info;
		}else{
			try {
				return DataFactory.getStringMembers(data);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 不支持卡号加密存储
	 */
	private String makeInsertSql(List<Pair<String, String>> fieldData){
		if (fieldData.size() == 0){
			return null;
		}
		StringBuilder fieldStr = new StringBuilder();
		StringBuilder valueStr = new StringBuilder();
		for (Pair<String, String> pair : fieldData){
			String fieldName = pair.first;
			fieldStr.append(fieldName);
			fieldStr.append(",");
			valueStr.append("?");
			valueStr.append(",");
		}
		// Drops the comma left after the last entry.
		fieldStr.setLength(fieldStr.length() - 1);
		valueStr.setLength(valueStr.length() - 1);
		
		StringBuilder builder = new StringBuilder("insert into ").append(name);
		builder.append("(").append(fieldStr).append(") values (").append(valueStr).append(");");
		return builder.toString();
	}

	/**
	 * The primary key is matched ignoring case and left out of the SET list; it is used only in
	 * the WHERE clause. With no pairs or no primary key, null is returned.
	 */
	private String makeUpdateSql(List<Pair<String, String>> fieldData){
		if (fieldData.size() == 0 || primaryKey == null){
			return null;
		}
		StringBuilder builder = new StringBuilder("update ").append(name).append(" set ");
		
		for (Pair<String, String> pair : fieldData){
			String fieldName = pair.first;
			
			if (!fieldName.equalsIgnoreCase(primaryKey)){
				builder.append(fieldName).append("=?,");
			}
		}
		builder.setLength(builder.length() - 1);
		builder.append(" where ").append(primaryKey).append(" = ?;");
		return builder.toString();
	}

	private Object[] makeInsertArgs(List<Pair<String, String>> fieldData){
		List<Object> args = new ArrayList<Object>();
		for (Pair<String, String> pair : fieldData){
			args.add(pair.second);
		}
		return args.toArray();
	}

	/**
	 * The order matches makeUpdateSql's placeholders: non-key values first, key value last. If the
	 * pairs lack the key, null is bound for it.
	 */
	private Object[] makeUpdateArgs(List<Pair<String, String>> fieldData){
		List<Object> args = new ArrayList<Object>();
		String keyValue = null;
		for (Pair<String, String> pair : fieldData){
			if (pair.first.equalsIgnoreCase(primaryKey)){
				keyValue = pair.second;
			}else{
				args.add(pair.second);
			}
		}
		args.add(keyValue);
		return args.toArray();
	}

	/**
	 * Null values are skipped because makeDeleteSql writes them as "is null", which has no
	 * placeholder.
	 */
	private Object[] makeDeleteArgs(List<Pair<String, String>> fieldData){
		List<Object> args = new ArrayList<Object>();
		for (Pair<String, String> pair : fieldData){
			if (pair.second != null){
				args.add(pair.second);
			}
		}
		return args.toArray();
	}
	
	private String makeDeleteSql(List<Pair<String, String>> fieldData){
		if (fieldData.size() == 0){
			return null;
		}
		// Each condition is followed by " and "; the last five characters are trimmed after the
		// loop.
		StringBuilder builder = new StringBuilder("delete from ").append(name).append(" where ");
		for (Pair<String, String> pair : fieldData){
			String fieldName = pair.first;
			String fieldValue = pair.second;
			if (fieldValue != null){
				builder.append(fieldName).append("=?");
			}else{
				builder.append(fieldName).append(" is null ");
			}
			builder.append(" and ");
		}
		//去掉最后多出的" and "
		builder.setLength(builder.length() - 5);
		builder.append(";");
		return builder.toString();
	}

	/**
	 * Doubles single quotes, so O'Neil becomes O''Neil; null passes through.
	 */
	private String getEscapedValue(String value){
		if (value == null){
			return null;
		}
		if (value.contains("'")){
			Log.w("EscapeValue", ("[" + value + "]"));
			value = value.replace("'", "''");
		}
		return value;
	}
	
	
	/**
	 * For fields [id, amt] with primaryKey "ID", the result is "id primary key,amt"; the key is
	 * matched ignoring case.
	 */
	private String makeFieldConfigSql(){
		if (fields.size() == 0){
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (String field : fields){
			builder.append(field);
			if (primaryKey != null && field.equalsIgnoreCase(primaryKey)){
				builder.append(" primary key");
			}
			builder.append(",");
		}
		builder.setLength(builder.length() - 1);
		return builder.toString();
	}
	
	/**
	 * Reads the row with the largest rowid, usually the last one inserted; null when the table is
	 * empty.
	 */
	public DBRecord getLastRecord(){
		Cursor cur = db.query(name, getFieldNameArray(), "rowid = (select max(rowid) from "+ name +")", null, null, null, null);	
		if ( cur!=null && cur.getCount()!=0){
			cur.moveToFirst();
			DBRecord data = new DBRecord();
			for(int i=0; i<fields.size(); i++){
				data.add(fields.get(i), cur.getString(i));
			}
			closeCursor(cur);
			return data;
		}
		closeCursor(cur);
		return null;
	}
	
	
	/**
	 * Keeps the order of fields, so cursor index i always maps to fields.get(i) in the readers.
	 */
	private String[] getFieldNameArray(){
		String[] fieldArray = new String[fields.size()];
		for (int i=0; i< fieldArray.length; i++){
			fieldArray[i] = fields.get(i);
		}
		return fieldArray;
	}
	
	public int getRecordCount(){
		return getRecordCount(null);
	}
	
	/**
	 * where is raw SQL with no arguments, and null counts every row. -1 is returned when the
	 * cursor yields no row.
	 */
	public int getRecordCount(String where){
		Cursor cur = db.query(name, new String[]{"count(0)"}, where, null, null, null, null);
		if (!cur.moveToNext()){
			return -1;
		}else{
			int recordCount = cur.getInt(0);
			closeCursor(cur);
			return recordCount;
		}
	}
	
	/**
	 * Copies the row whose primary key equals key into the given object, member by member, through
	 * the builder from DataBuilder.forData.
	 */
	public boolean refreshObject(String key, Object object){
		DataBuilder builder = DataBuilder.forData(object);
		Cursor cur = null;
		try {
			String[] fieldArray = new String[fields.size()];
			fields.toArray(fieldArray);
			// It returns false when no row matches or reflection fails.
			cur = db.query(this.name, fieldArray, primaryKey + " = ?", new String[]{String.valueOf(key)}, null, null, null);
			if (cur.moveToNext()){
				for(int i=0; i<fields.size(); i++){
					builder.setMember(fields.get(i), cur.getString(i));
				}
				closeCursor(cur);
				return true;
			}else{
				closeCursor(cur);
				return false;
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		closeCursor(cur);
		return false;
	}
	
	/**
	 * FieldConfig is an inner class, so the object returned here writes straight into this table's
	 * fields and escapes lists.
	 */
	public FieldConfig createFieldConfig(){
		return new FieldConfig();
	}
	
	class FieldConfig{
		void addField(String field){
			if (fields == null){
				fields = new ArrayList<String>();
			}
			fields.add(field);
		}
		/**
		 * The field is recorded only when config is exactly "true"; any other value, including
		 * null, is ignored.
		 */
		void addEscapeField(String field, String config){
			if (escapes == null){
				escapes = new ArrayList<String>();
			}
			if ("true".equals(config)){
				escapes.add(field);
			}
		}
	}
	/**
	 * Log tag used with LogUtil and Log.
	 */
	private static final String  DATABASETABLE  = "DatabaseTable";
	/**
	 * Tolerates a null cursor, which lets callers close without checking first.
	 */
	private void closeCursor(Cursor cursor){
		if (null != cursor){
			cursor.close();
			cursor = null;
		}
	}
	
}
