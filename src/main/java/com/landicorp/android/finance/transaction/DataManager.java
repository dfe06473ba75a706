/*
 * Declares the named stores that record triggers and value getters read through, with the
 * transaction context as the implementation shown; field values are keyed by the field number as a
 * string, and the database is reached through getDBManager.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.database.DatabaseManager;

/**
 * The stores a configured value can be read from and written to.
 */
public interface DataManager {
	String getValue(String name);

	void setValue(String name, String value);

	String getAttribute(String name);

	void setAttribute(String name, String value);

	String getParameter(String name);

	String getPersistenceValue(String name);

	void setPersistenceValue(String name, String value);

	String getReversalData(String name);

	void setReversalData(String name, String value);

	String getFieldValue(String field);

	void setFieldValue(String field, String value);

	DatabaseManager getDBManager();
}
