/*
 * Holds transaction steps, which can be looked up by id or by position and added.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.step.TransactionStep;

public interface TransactionStepContainer {
	public TransactionStep getStep(String stepId);
	public TransactionStep getStep(int index);
	public void addStep(TransactionStep step);
}
