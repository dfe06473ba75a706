/*
 * Checked exception with a single fixed message, declared by the Connection methods for an aborted
 * exchange.
 */
package com.landicorp.android.finance.transaction.exception;

/**
 * The communication was aborted by the user.
 */
public class CommunicateInterruptException extends Exception {
	public CommunicateInterruptException() {
		super("通讯已中断");
	}
}
