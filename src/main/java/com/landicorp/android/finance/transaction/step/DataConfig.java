/*
 * One element of a packet field's data; getValue reads it from a DataManager on each call.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * One configured data element: an id and a value read from the context.
 */
public interface DataConfig {
	String getId();

	void setId(String id);

	String getValue(DataManager manager);
}
