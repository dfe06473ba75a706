package com.landicorp.android.finance.transaction.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseView extends DatabaseTable {
	private String sql;
	@Override
	public void init(SQLiteDatabase db) {
		super.init(db);
		// count(0) makes this return one row even for an empty view. Its column is skipped, so
		// fields holds only the view's own columns.
		Cursor cur = db.rawQuery("select count(0),* from "+this.getName(), null);
		while(cur.moveToNext()){
			int n = cur.getColumnCount();//列数量
			for(int i=1;i<n;i++){
				addField(cur.getColumnName(i));//列名
			}
			break;
		}
		cur.close();
	}
	
	@Override
	protected void createTable() {
		execSQL("create view "+this.getName()+" as "+sql);
	}
	
	@Override
	protected void dropTable(){
		execSQL("drop view "+this.getName());
	}
	
	void setCreateViewSql(String sql){
		this.sql = sql;
	}

}
