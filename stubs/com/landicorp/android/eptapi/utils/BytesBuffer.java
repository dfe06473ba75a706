// Stand-in for the terminal vendor's device SDK: the byte buffer its calls fill.
package com.landicorp.android.eptapi.utils;

/**
 * Wraps an array without copying; contains scans for a pattern, false on null data.
 */
public class BytesBuffer {
	private byte[] data = new byte[0];

	public BytesBuffer() {
	}

	public BytesBuffer(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public BytesBuffer subBytes(int offset, int length) {
		return new BytesBuffer(BytesUtil.subBytes(data, offset, length));
	}

	public String toHexString() {
		return BytesUtil.bytes2HexString(data);
	}

	public boolean contains(byte[] pattern) {
		if (data == null)
			return false;
		for (int i = 0; i + pattern.length <= data.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return true;
		}
		return false;
	}
}
