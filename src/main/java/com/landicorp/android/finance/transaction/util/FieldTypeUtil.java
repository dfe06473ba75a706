/*
 * Holds field-formatting helpers. addPadding grows a value one pad character at a time, e.g.
 * ("42", true, '0', 5) gives "00042".
 */
package com.landicorp.android.finance.transaction.util;

public class FieldTypeUtil {
	/** Pads value with padChar to length, in front when padLeft; a longer value stays as it is. */
	public static String addPadding(String value, boolean padLeft, char padChar, int length) {
		StringBuilder sb = new StringBuilder(value);
		while (sb.length() < length) {
			if (padLeft)
				sb.insert(0, padChar);
			else
				sb.append(padChar);
		}
		return sb.toString();
	}
}
