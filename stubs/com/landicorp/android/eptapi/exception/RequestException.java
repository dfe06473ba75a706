// Stand-in for the terminal vendor's device SDK: the error of a device request.
package com.landicorp.android.eptapi.exception;

public class RequestException extends Exception {
	public RequestException(String message) {
		super(message);
	}
}
