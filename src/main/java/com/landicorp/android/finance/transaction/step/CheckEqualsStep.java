/*
 * Compares the resolved value and test params as exact, case-sensitive strings.
 */
package com.landicorp.android.finance.transaction.step;

/**
 * "success" when param value equals param test.
 */
public class CheckEqualsStep extends CheckStep {
	public CheckEqualsStep(String id) {
		super(id, "test");
	}

	@Override
	protected boolean check(String value, String test) {
		return value.equals(test);
	}
}
