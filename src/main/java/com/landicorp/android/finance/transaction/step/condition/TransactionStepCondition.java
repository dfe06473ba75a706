package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * A yes/no test evaluated against the transaction context, implemented here by the string
 * comparison conditions.
 */
public interface TransactionStepCondition {
	boolean execute(TransactionContext context);
}
