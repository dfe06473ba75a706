/*
 * Holds the terminal's EMV settings in static fields and packs them into one TLV block. The
 * setters only change the fields, so init must run after them. getTerminalFixData returns the
 * block from the last init call, or null before the first.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.util.TLVData;
import com.landicorp.android.finance.transaction.util.TLVDataList;

/**
 * The terminal's EMV data: country and currency codes (4 digits, "0156" by default) and the
 * terminal type. init builds the fixed terminal data the kernel takes from them.
 */
public class EmvConfig {
	private static String transactionCurrency = "0156";
	private static String referenceCurrency = "0156";
	private static String countryCode = "0156";
	private static byte[] terminalFixData;
	/**
	 * The terminal type is fixed when the class loads; TerminalConfig has no setter.
	 */
	private static final TerminalConfig terminalConfig = new TerminalConfig((byte) 0x22);

	public static class TerminalConfig {
		private final byte tmType;

		TerminalConfig(byte tmType) {
			this.tmType = tmType;
		}

		public byte getTmType() {
			return tmType;
		}
	}

	public static void setTransactionCurrency(String code) {
		transactionCurrency = code;
	}

	public static void setReferenceCurrency(String code) {
		referenceCurrency = code;
	}

	public static void setCountryCode(String code) {
		countryCode = code;
	}

	/** Country code (9F1A), transaction currency (5F2A), reference currency (9F3C), terminal type (9F35). */
	public static void init() {
		TLVDataList list = new TLVDataList();
		// Each code is hex text, so "0156" becomes the two bytes 0x01 0x56.
		list.addTLV(TLVData.fromData("9F1A", BytesUtil.hexString2Bytes(countryCode)));
		list.addTLV(TLVData.fromData("5F2A", BytesUtil.hexString2Bytes(transactionCurrency)));
		list.addTLV(TLVData.fromData("9F3C", BytesUtil.hexString2Bytes(referenceCurrency)));
		list.addTLV(TLVData.fromData("9F35", new byte[]{terminalConfig.getTmType()}));
		terminalFixData = list.toBinary();
	}

	public static byte[] getTerminalFixData() {
		return terminalFixData;
	}

	public static TerminalConfig getTerminalConfig() {
		return terminalConfig;
	}
}
