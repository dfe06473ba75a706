/*
 * Holds one shared, ordered list of packet configs and makes a fresh ISO8583Packet for a chosen
 * one. Both methods lock the factory, so configs can be added while packets are being made.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.finance.packet.PacketConfig;
import java.util.ArrayList;
import java.util.List;

/**
 * The packet configs of the application; createPacket makes an empty message of one of them.
 */
public class PacketFactory {
	private static final PacketFactory DEFAULT = new PacketFactory();
	private final List<PacketConfig> configs = new ArrayList<PacketConfig>();

	public static PacketFactory getDefaultFactory() {
		return DEFAULT;
	}

	public synchronized void addConfig(PacketConfig config) {
		configs.add(config);
	}

	/** The config of that name, or the first one for null; null when there is none. */
	public synchronized ISO8583Packet createPacket(String name) {
		for (PacketConfig config : configs) {
			// With duplicate names, the first config added wins; a null name always picks the
			// first config.
			if (name == null || name.equals(config.getName()))
				return new ISO8583Packet(config);
		}
		return null;
	}
}
