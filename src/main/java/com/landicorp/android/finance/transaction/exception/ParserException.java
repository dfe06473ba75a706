/*
 * Unchecked, so callers such as the loaders need not declare it; the second constructor also keeps
 * the underlying cause.
 */
package com.landicorp.android.finance.transaction.exception;

/**
 * A configuration file that cannot be read or holds a wrong element.
 */
public class ParserException extends RuntimeException {
	public ParserException(String message) {
		super(message);
	}

	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
