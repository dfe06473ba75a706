/*
 * Holds a transaction's shared params and results; Transaction applies the params when it starts
 * and calls getResult whenever a step has no result of its own for a name.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.step.TransactionStepResult;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A transaction's global element: params that become context attributes, and results that apply
 * to any step without a result of that name.
 */
class TransactionGlobalConfig {
	/**
	 * Params are set as attributes in the order they were added; a repeated name keeps its first
	 * position with the last value.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private List<TransactionStepResult> results = new ArrayList<TransactionStepResult>();

	void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	void setResults(List<TransactionStepResult> results) {
		this.results = results;
	}

	void applyParameters(TransactionContext context) {
		for (Map.Entry<String, String> p : parameters.entrySet())
			context.setAttribute(p.getKey(), p.getValue());
	}

	TransactionStepResult getResult(String name) {
		for (TransactionStepResult result : results) {
			// The first result of that name wins.
			if (result.getName().equals(name))
				return result;
		}
		return null;
	}
}
