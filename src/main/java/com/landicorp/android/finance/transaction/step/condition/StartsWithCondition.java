/*
 * Checks whether the value begins with the test target; both null count as true, and exactly one
 * null as false.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * <p>
 * 开头部分相等判定
 * <p>
 * 判定value字符串是否以test字符串开头<br>
 * 如果都为null，则返回TRUE
 */
public class StartsWithCondition extends SimpleTestCondition{

	@Override
	public boolean execute(TransactionContext context) {
		String test = getTestValue(context);
		String value = getValue(context);
		if(test == null && value == null)
			return true;
		if(test != null && value != null)
			return value.startsWith(test);
		return false;
	}
}
