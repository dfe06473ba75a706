/*
 * Parses or builds single BER-TLV elements, held as tag hex, value bytes and the raw encoded
 * bytes. fromRawData decodes one element at an offset in a larger buffer, so a caller can step
 * through a TLV list by adding getRawData().length to the offset. fromData encodes a tag and a
 * value.
 */
package com.landicorp.android.finance.transaction.util;

import com.landicorp.android.eptapi.utils.BytesUtil;

/**
 * One BER-TLV element. It is valid when it has a tag and a value (the value may be empty).
 */
public class TLVData {
	private final String tag;
	private final byte[] value;
	private final byte[] rawData;

	private TLVData(String tag, byte[] value, byte[] rawData) {
		this.tag = tag;
		this.value = value;
		this.rawData = rawData;
	}

	/** The element at offset, or null when the data ends before it does. */
	public static TLVData fromRawData(byte[] data, int offset) {
		int pos = offset;
		if (pos >= data.length)
			return null;
		// A first tag byte with its low five bits all set means more tag bytes follow. Each
		// following byte with bit 8 set continues the tag, e.g. for 9F 36 the loop stops at 36 and
		// pos moves past it.
		if ((data[pos++] & 0x1F) == 0x1F) {
			while (pos < data.length && (data[pos] & 0x80) != 0)
				pos++;
			pos++;
		}
		if (pos >= data.length)
			return null;
		int tagEnd = pos;
		// tagEnd marks where the length starts. A length byte up to 0x7F is the length itself;
		// 0x81 to 0xFF gives how many big-endian length bytes follow, e.g. 82 01 2C means 300.
		int length = data[pos++] & 0xFF;
		if (length > 0x80) {
			int count = length & 0x7F;
			if (pos + count > data.length)
				return null;
			length = 0;
			for (int i = 0; i < count; i++)
				length = (length << 8) | (data[pos++] & 0xFF);
		} else if (length == 0x80)
			return null;
		if (pos + length > data.length)
			return null;
		// raw holds the whole element, from the first tag byte to the end of the value. The tag
		// hex is taken from its first tagEnd - offset bytes.
		byte[] raw = new byte[pos + length - offset];
		System.arraycopy(data, offset, raw, 0, raw.length);
		byte[] value = new byte[length];
		System.arraycopy(data, pos, value, 0, length);
		return new TLVData(BytesUtil.bytes2HexString(BytesUtil.subBytes(raw, 0, tagEnd - offset)), value, raw);
	}

	public static TLVData fromData(String tagHex, byte[] value) {
		// A null tag or value gives an element with empty raw data, which isValid reports as
		// invalid.
		if (tagHex == null || value == null)
			return new TLVData(tagHex, value, new byte[0]);
		byte[] length;
		// The length uses the shortest BER form, with at most two length bytes: 5 gives 05, 200
		// gives 81 C8, and 300 gives 82 01 2C.
		if (value.length < 0x80)
			length = new byte[]{(byte) value.length};
		else if (value.length < 0x100)
			length = new byte[]{(byte) 0x81, (byte) value.length};
		else
			length = new byte[]{(byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
		// The tag goes to bytes and back, so the stored tag is in the hex format that
		// bytes2HexString produces.
		byte[] tag = BytesUtil.hexString2Bytes(tagHex);
		return new TLVData(BytesUtil.bytes2HexString(tag), value, BytesUtil.merage(new byte[][]{tag, length, value}));
	}

	public boolean isValid() {
		return tag != null && tag.length() > 0 && value != null;
	}

	public String getTag() {
		return tag;
	}

	public String getValue() {
		return BytesUtil.bytes2HexString(value);
	}

	public byte[] getBytesValue() {
		return value;
	}

	public byte[] getRawData() {
		return rawData;
	}

	@Override
	public String toString() {
		return BytesUtil.bytes2HexString(rawData);
	}
}
