/*
 * Computes a packet's MAC and checks a received one; isBeforeToBinary tells whether this runs
 * before packing or on the packed bytes.
 */
package com.landicorp.android.finance.transaction.communicate;

/**
 * Computes and checks a packet's MAC. When isBeforeToBinary is false, data is the packed packet
 * whose last 8 bytes are the MAC field.
 */
public interface MacCalculator {
	byte[] calculateMac(ISO8583Packet packet, byte[] data);

	boolean checkMac(ISO8583Packet packet, byte[] data);

	boolean isBeforeToBinary();
}
