/*
 * Reads one value from the given DataManager each time it is called.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * Reads one configured value; null when what it refers to is absent.
 */
public interface ValueGetter {
	String getValue(DataManager manager);
}
