/*
 * Checked exception whose flag is set once at construction: true marks a connect timeout, and
 * false a timeout after the request was sent.
 */
package com.landicorp.android.finance.transaction.exception;

/**
 * The host did not answer in time. isConnectTimeout tells a connect timeout, where nothing was
 * sent, from a receive timeout after the request went out.
 */
public class CommunicateTimeoutException extends Exception {
	private final boolean connectTimeout;

	public CommunicateTimeoutException(String message, boolean connectTimeout) {
		super(message);
		this.connectTimeout = connectTimeout;
	}

	public boolean isConnectTimeout() {
		return connectTimeout;
	}
}
