/*
 * Base for two-operand conditions. It holds getters for a test target and a value, each built from
 * a configuration string by ValueGetterCreator, and evaluates them against the transaction context
 * only when asked.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;

public abstract class SimpleTestCondition implements TransactionStepCondition{

	private ValueGetter test;
	private ValueGetter value;

	public void setTestTarget(String target){
		test = ValueGetterCreator.create(target);
	}

	public void setValue(String value){
		this.value = ValueGetterCreator.create(value);
	}

	public String getTestValue(TransactionContext context){
		// An operand that was never configured reads as null, which the subclasses treat like any
		// other null value.
		return test == null? null : test.getValue(context);
	}

	public String getValue(TransactionContext context){
		return value == null? null : value.getValue(context);
	}
}
