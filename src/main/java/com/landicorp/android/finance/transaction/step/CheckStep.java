/*
 * Resolves the value param and the subclass's target param through ValueGetterCreator, so either
 * may hold a literal or references, then finishes with the subclass's verdict.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;

/**
 * A check of the param "value" against the param named by the subclass: "success" when it holds,
 * otherwise "fail".
 */
abstract class CheckStep extends AbstractStep {
	private final String targetParam;

	CheckStep(String id, String targetParam) {
		super(id, null, false);
		this.targetParam = targetParam;
	}

	protected abstract boolean check(String value, String target);

	@Override
	protected void onExecute(TransactionContext context) {
		String value = ValueGetterCreator.create(context.getParameter("value")).getValue(context);
		String target = ValueGetterCreator.create(context.getParameter(targetParam)).getValue(context);
		// A missing param or an absent lone reference gives null and fails without calling check,
		// so check never receives null.
		finish(value != null && target != null && check(value, target) ? "success" : "fail");
	}
}
