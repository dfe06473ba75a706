/*
 * Lets configuration plug in a class by name. Each call loads the class, makes a new instance with
 * its no-argument constructor and invokes its intercept method, turning the return value into the
 * result string.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * Creates the configured class and calls its public intercept(TransactionContext). A null answer
 * counts as "success"; a failure to call it as "exception".
 */
public class TransactionStepInterceptor {
	private String className;

	public void setClassName(String className) {
		this.className = className;
	}

	public String intercept(TransactionContext context) {
		try {
			Class<?> cls = Class.forName(className);
			Object result = cls.getMethod("intercept", TransactionContext.class).invoke(cls.newInstance(), context);
			return result == null ? "success" : result.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "exception";
		}
	}
}
