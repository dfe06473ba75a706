/*
 * Stores one value in a DataManager at the place named by its creator's spec.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * Writes one value to the store its spec names.
 */
public interface ValueSetter {
	void setValue(DataManager target, String value);
}
