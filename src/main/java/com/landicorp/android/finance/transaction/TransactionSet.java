/*
 * Stores one template Transaction per name, with a later one of the same name replacing the
 * earlier, and gives out copies, or null for an unknown name.
 */
package com.landicorp.android.finance.transaction;

import java.util.HashMap;
import java.util.Map;

/**
 * The configured transactions by name; each one handed out is a fresh copy.
 */
public class TransactionSet {
	private final Map<String, Transaction> transactions = new HashMap<String, Transaction>();

	public void addTransaction(Transaction transaction) {
		transactions.put(transaction.getName(), transaction);
	}

	public Transaction createTransaction(String name) {
		Transaction t = transactions.get(name);
		return t == null ? null : t.copy();
	}
}
