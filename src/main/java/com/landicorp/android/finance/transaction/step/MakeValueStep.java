/*
 * Builds one value from the step's data configs and stores it through the setter that
 * ValueSetterCreator makes from the value spec given at construction, then finishes the step with
 * "success".
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueSetterCreator;

/**
 * Joins its data values and writes them to the value its spec names.
 */
public class MakeValueStep extends AbstractStep {
	private final String value;
	private String extend;
	private final DataGroupConfig data = new DataGroupConfig();

	public MakeValueStep(String id, String value) {
		super(id, null, false);
		this.value = value;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public void addDataConfig(DataConfig config) {
		data.addSubDataConfig(config);
	}

	@Override
	protected void onExecute(TransactionContext context) {
		// The joined value is computed against the current context each time the step runs. finish
		// is reached only when setValue returns without throwing.
		ValueSetterCreator.create(value).setValue(context, data.getValue(context));
		finish("success");
	}
}
