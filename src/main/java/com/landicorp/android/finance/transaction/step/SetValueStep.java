/*
 * Evaluates the configured value expression against the transaction context and saves the result
 * through context.saveFieldValue. The step then always finishes with the result name "success".
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;

public class SetValueStep extends AbstractStep{

	private ValueGetter fieldValue;

	public SetValueStep(String stepId,String fieldId, String value) {
		super(stepId, fieldId,false);
		fieldValue = ValueGetterCreator.create(value);
	}

	@Override
	public void onExecute(TransactionContext context) {
		String v = fieldValue.getValue(context);
		// A null result leaves the saved field untouched, but the step still reports success.
		if(v != null)
			context.saveFieldValue(v);
		finish("success");
	}

}
