/*
 * Null-safe string equality between the configured value and test target. Both null counts as
 * equal, exactly one null as unequal, and otherwise String.equals decides.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * <p>
 * 完全相等判定
 * <p>
 * 判定两个字符串是否完全相等<br>
 * 如果都为null，则返回TRUE
 */
public class EqualsCondition extends SimpleTestCondition{

	@Override
	public boolean execute(TransactionContext context) {
		String test = getTestValue(context);
		String value = getValue(context);
		if(test == null && value == null)
			return true;
		if(test != null && value != null)
			return value.equals(test);
		return false;
	}
}
