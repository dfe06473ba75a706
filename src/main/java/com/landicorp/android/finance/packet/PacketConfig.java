/*
 * Describes one named packet format as a map from field number to its FieldConfig, which a packet
 * of that format is built and parsed from.
 */
package com.landicorp.android.finance.packet;

import java.util.TreeMap;

/**
 * The ISO 8583 fields of one message format: for each field number its type ("n" BCD digits,
 * "an" text, "b" binary given as hex), its length, and its length prefix ("LL" or "LLL" BCD, or
 * none for a fixed length). Field 0 is the message type.
 */
public class PacketConfig {
	public static class FieldConfig {
		public final String type;
		public final int length;
		public final String var;

		public FieldConfig(String type, int length, String var) {
			this.type = type;
			this.length = length;
			this.var = var;
		}
	}

	private final String name;
	/**
	 * A TreeMap keeps the fields ordered by number; adding a number twice keeps the last config,
	 * and getField gives null for a number never added.
	 */
	private final TreeMap<Integer, FieldConfig> fields = new TreeMap<Integer, FieldConfig>();

	public PacketConfig(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addField(int id, FieldConfig config) {
		fields.put(id, config);
	}

	public FieldConfig getField(int id) {
		return fields.get(id);
	}
}
