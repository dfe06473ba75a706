/*
 * Negates the parent's equality check, so two nulls give false and exactly one null gives true.
 */
package com.landicorp.android.finance.transaction.step.condition;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * <p>
 * 不相等判定
 * <p>
 * 判定两个字符串是否不相等<br>
 * 如果都为null，则返回FALSE
 */
public class NotEqualsCondition extends EqualsCondition{

	@Override
	public boolean execute(TransactionContext context) {
		return !super.execute(context);
	}
}
