/*
 * Keeps the message's fields as strings in a map sorted by field number, and turns them into bytes
 * and back as its PacketConfig lays them out. toBinary writes field 0, builds the bitmap from the
 * keys present, then writes each field above 1 in ascending order. fromBinary does the reverse: it
 * walks the bitmap and reads each set field, with one position cursor shared across the reads.
 * write and read handle one field by its type: n as packed BCD digits, an as ASCII text, any other
 * type as hex bytes, with a BCD length prefix for variable fields.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.packet.PacketConfig;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

/**
 * An ISO 8583 message: the message type (field 0), the bitmap (a second one when a field above 64
 * is present) and the fields in order, packed as its PacketConfig says.
 */
public class ISO8583Packet extends Packet {
	private static final Charset ASCII = Charset.forName("US-ASCII");
	private final PacketConfig config;
	/**
	 * Sorted by field number, so lastKey is the highest field and entries come out in bitmap
	 * order.
	 */
	private final TreeMap<Integer, String> fields = new TreeMap<Integer, String>();

	public ISO8583Packet(PacketConfig config) {
		this.config = config;
	}

	public PacketConfig getConfig() {
		return config;
	}

	/** Only fields the config knows are kept; null removes the field. */
	public void setField(int id, String value) {
		if (config.getField(id) == null)
			return;
		if (value == null)
			fields.remove(id);
		else
			fields.put(id, value);
	}

	public String getField(int id) {
		return fields.get(id);
	}

	public Map<Integer, String> getFields() {
		return fields;
	}

	@Override
	public byte[] toBinary() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, 0, fields.get(0));
		// Any field above 64 calls for the 16-byte bitmap, and its first bit marks that a second
		// bitmap follows.
		boolean secondary = fields.lastKey() > 64;
		byte[] bitmap = new byte[secondary ? 16 : 8];
		if (secondary)
			bitmap[0] |= 0x80;
		for (int id : fields.keySet()) {
			// Field n sets bit n-1 counting from the top bit of byte 0; for example, field 11 sets
			// mask 0x80 >> 2 = 0x20 in byte 1. Fields 0 and 1 are skipped because they are the
			// message type and the second-bitmap flag.
			if (id > 1)
				bitmap[(id - 1) / 8] |= 0x80 >> ((id - 1) % 8);
		}
		out.write(bitmap, 0, bitmap.length);
		for (Map.Entry<Integer, String> field : fields.entrySet()) {
			if (field.getKey() > 1)
				write(out, field.getKey(), field.getValue());
		}
		return out.toByteArray();
	}

	@Override
	public void fromBinary(byte[] data) {
		fields.clear();
		// A one-element array, so that read can move the position forward for the caller.
		int[] pos = {0};
		fields.put(0, read(data, pos, 0));
		// The top bit of the first bitmap byte tells whether a second bitmap follows.
		int bitmapLength = (data[pos[0]] & 0x80) != 0 ? 16 : 8;
		byte[] bitmap = BytesUtil.subBytes(data, pos[0], bitmapLength);
		pos[0] += bitmapLength;
		for (int id = 2; id <= bitmapLength * 8; id++) {
			if ((bitmap[(id - 1) / 8] & (0x80 >> ((id - 1) % 8))) != 0) {
				// A field the config lacks cannot be sized, so the parse stops instead of
				// misreading the fields after it.
				if (config.getField(id) == null)
					throw new IllegalArgumentException("field " + id + " is not configured");
				fields.put(id, read(data, pos, id));
			}
		}
	}

	private void write(ByteArrayOutputStream out, int id, String value) {
		PacketConfig.FieldConfig fc = config.getField(id);
		byte[] body;
		int count;
		if (fc.type.equals("n")) {
			// A fixed n field is left-padded with zeros to its configured digit count, and an odd
			// count gets one more zero so the digits fill whole bytes. For example, length 3 and
			// value 7 give 0007, which becomes bytes 00 07.
			count = fc.var == null ? Math.max(fc.length, value.length()) : value.length();
			String digits = value;
			while (digits.length() < count || digits.length() % 2 != 0)
				digits = "0" + digits;
			body = BytesUtil.hexString2Bytes(digits);
		} else if (fc.type.equals("an")) {
			StringBuilder text = new StringBuilder(value);
			while (fc.var == null && text.length() < fc.length)
				text.append(' ');
			body = text.toString().getBytes(ASCII);
			count = body.length;
		} else {
			body = BytesUtil.hexString2Bytes(value);
			count = body.length;
		}
		// A fixed n field may be shorter than its length because it was padded, but no field may
		// exceed its length, and a fixed field of any other type must match it exactly.
		if (count > fc.length || (fc.var == null && !fc.type.equals("n") && count != fc.length))
			throw new IllegalArgumentException("field " + id + " length " + count + " does not fit " + fc.length);
		if (fc.var != null) {
			// The length prefix is the decimal count packed as BCD and padded to an even digit
			// count. A var of LL gives one byte; a var of LLL gives two, so count 25 is written as
			// 00 25.
			String prefix = String.valueOf(count);
			while (prefix.length() < (fc.var.length() + 1) / 2 * 2)
				prefix = "0" + prefix;
			out.write(BytesUtil.hexString2Bytes(prefix), 0, prefix.length() / 2);
		}
		out.write(body, 0, body.length);
	}

	private String read(byte[] data, int[] pos, int id) {
		PacketConfig.FieldConfig fc = config.getField(id);
		int count = fc.length;
		if (fc.var != null) {
			// Half the var pattern's length, rounded up, so it matches what write produced.
			int prefixLength = (fc.var.length() + 1) / 2;
			count = Integer.parseInt(BytesUtil.bytes2HexString(BytesUtil.subBytes(data, pos[0], prefixLength)));
			pos[0] += prefixLength;
		}
		// For n, count is a digit count and two digits fit in a byte, so 3 digits read 2 bytes;
		// the substring below then drops the leading pad digit.
		int size = fc.type.equals("n") ? (count + 1) / 2 : count;
		byte[] body = BytesUtil.subBytes(data, pos[0], size);
		pos[0] += size;
		if (fc.type.equals("n")) {
			String hex = BytesUtil.bytes2HexString(body);
			return hex.substring(hex.length() - count);
		}
		return fc.type.equals("an") ? new String(body, ASCII) : BytesUtil.bytes2HexString(body);
	}
}
