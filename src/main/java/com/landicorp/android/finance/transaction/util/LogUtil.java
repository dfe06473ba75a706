/*
 * Logs a throwable's full stack trace at error level under the given tag.
 */
package com.landicorp.android.finance.transaction.util;

import android.util.Log;

public class LogUtil {
	public static void printStackTrace(String tag, Throwable t) {
		Log.e(tag, Log.getStackTraceString(t));
	}
}
