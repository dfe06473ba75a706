/*
 * Negates the parent's prefix check; two nulls give false, while exactly one null gives true.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * <p>
 * 判定value字符串是否不以test字符串开头
 */
public class NotStartsWithCondition extends StartsWithCondition{

	@Override
	public boolean execute(TransactionContext context) {
		return !super.execute(context);
	}
}
