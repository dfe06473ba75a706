/*
 * Base of host messages: toBinary packs one, and fromBinary fills it from bytes.
 */
package com.landicorp.android.finance.transaction.communicate;

/**
 * A message to or from the host.
 */
public abstract class Packet {
	public abstract byte[] toBinary();

	public abstract void fromBinary(byte[] data);
}
