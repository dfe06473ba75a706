// Stand-in for the terminal vendor's device SDK: its byte utilities (hex, concatenation, sub-arrays).
package com.landicorp.android.eptapi.utils;

import java.io.ByteArrayOutputStream;

/**
 * Joins and converts byte arrays; merage skips null parts, bytes2HexString gives empty for null,
 * bytesToInt keeps the last four bytes.
 */
public class BytesUtil {
	public static byte[] merage(byte[][] parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			if (part != null)
				out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	public static byte[] subBytes(byte[] data, int offset, int length) {
		byte[] result = new byte[length];
		System.arraycopy(data, offset, result, 0, length);
		return result;
	}

	/** Odd lengths are padded on the right with '0'; null gives null. */
	public static byte[] hexString2Bytes(String hex) {
		if (hex == null)
			return null;
		if (hex.length() % 2 != 0)
			hex = hex + "0";
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++)
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return result;
	}

	public static String bytes2HexString(byte[] data) {
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}

	public static int bytesToInt(byte[] data) {
		int value = 0;
		for (byte b : data)
			value = (value << 8) | (b & 0xFF);
		return value;
	}
}
