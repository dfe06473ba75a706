/*
 * Does no work; it finishes at once with its configured default result, or success when none was
 * set. Setting the default result back to null restores success.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * A label step (id only), or the final step of an end result: finishes with its default result,
 * or "success".
 */
public class EmptyStep extends AbstractStep {
	private String defaultResult;

	public EmptyStep(String id) {
		super(id, null, false);
	}

	public void setDefaultResult(String defaultResult) {
		this.defaultResult = defaultResult;
	}

	@Override
	protected void onExecute(TransactionContext context) {
		finish(defaultResult != null ? defaultResult : "success");
	}
}
