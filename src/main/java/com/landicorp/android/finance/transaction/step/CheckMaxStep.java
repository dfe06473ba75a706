/*
 * Compares both params as whole longs after trimming; text that is not a number or overflows a
 * long fails the check.
 */
package com.landicorp.android.finance.transaction.step;

/**
 * "success" when the number in param value is at most param max.
 */
public class CheckMaxStep extends CheckStep {
	public CheckMaxStep(String id) {
		super(id, "max");
	}

	@Override
	protected boolean check(String value, String max) {
		try {
			return Long.parseLong(value.trim()) <= Long.parseLong(max.trim());
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
