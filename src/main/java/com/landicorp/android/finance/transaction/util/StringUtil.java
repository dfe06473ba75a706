/*
 * Clamps substring bounds instead of throwing: an offset past the end gives "", e.g. ("1234", 6,
 * 2) makes start and end both 4.
 */
package com.landicorp.android.finance.transaction.util;

public class StringUtil {
	/**
	 * Cuts len characters from offset; a negative len takes the rest. Past the end gives what is
	 * there, e.g. ("1234", 2, 5) gives "34".
	 */
	public static String subString(String value, int offset, int len) {
		int start = Math.min(offset, value.length());
		int end = len < 0 ? value.length() : Math.min(value.length(), start + len);
		return value.substring(start, end);
	}
}
