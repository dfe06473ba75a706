/*
 * Writes its message, with references resolved, to the debug log under the tag DEBUG, and always
 * finishes with success.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;

/**
 * Logs its message, with references resolved, and goes on.
 */
public class DebugStep extends AbstractStep {
	private String message;

	public DebugStep(String id) {
		super(id, null, false);
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	protected void onExecute(TransactionContext context) {
		// Resolved on every run, so the log shows values as they stand when this step executes.
		Log.d("DEBUG", ValueGetterCreator.create(message).getValue(context));
		finish("success");
	}
}
