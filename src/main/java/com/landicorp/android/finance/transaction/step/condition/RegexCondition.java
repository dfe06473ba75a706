/*
 * Tests whether the value fully matches the test target used as a regular expression, with both
 * null counting as a match.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * <p>
 * 正则判定
 * <p>
 * 判定value字符串是否匹配test正则表达式
 * 如果都为null,则返回TRUE
 */
public class RegexCondition extends SimpleTestCondition{

	@Override
	public boolean execute(TransactionContext context) {
		String test = getTestValue(context);
		String value = getValue(context);
		if(test == null && value == null)
			return true;
		if(test != null && value != null)
			return value.matches(test);
		return false;
	}
}
