// Stand-in for the terminal vendor's device SDK: its string utility (GBK text up to the first 0x00).
package com.landicorp.android.eptapi.utils;

import java.nio.charset.Charset;

public class StringUtil {
	public static String fromGBK(byte[] data) {
		int len = 0;
		while (len < data.length && data[len] != 0)
			len++;
		return new String(data, 0, len, Charset.forName("GBK"));
	}
}
