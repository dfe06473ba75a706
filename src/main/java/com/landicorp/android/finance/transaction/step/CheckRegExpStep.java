/*
 * The whole value must match, not just part of it: the regexp \d{6} accepts 123456 but not
 * A123456.
 */
package com.landicorp.android.finance.transaction.step;

/**
 * "success" when param value matches the regular expression in param regexp.
 */
public class CheckRegExpStep extends CheckStep {
	public CheckRegExpStep(String id) {
		super(id, "regexp");
	}

	@Override
	protected boolean check(String value, String regexp) {
		return value.matches(regexp);
	}
}
