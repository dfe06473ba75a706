/*
 * Calls SystemProperties.get(String) by reflection. A null or empty answer, or any throwable,
 * gives the default, and the Context argument is never used. getBoolean counts only "true" and "1"
 * as true, e.g. "yes" gives false while an unset key gives def.
 */
package com.landicorp.android.finance.transaction.util;

import android.content.Context;
import java.lang.reflect.Method;

/**
 * Reads Android's system properties (android.os.SystemProperties, hidden from apps). Any failure
 * gives the default; the Context may be null.
 */
public class SystemPropertiesProxy {
	public static String get(Context context, String key) {
		return get(context, key, null);
	}

	public static String get(Context context, String key, String def) {
		try {
			Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
			String value = (String) get.invoke(null, key);
			return value == null || value.length() == 0 ? def : value;
		} catch (Throwable e) {
			return def;
		}
	}

	public static boolean getBoolean(Context context, String key, boolean def) {
		String value = get(context, key, null);
		return value == null ? def : "true".equals(value) || "1".equals(value);
	}
}
