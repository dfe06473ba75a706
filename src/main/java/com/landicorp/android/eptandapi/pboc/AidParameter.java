/*
 * Wraps one AID record's name/value map and turns each value into bytes. Hex values are converted,
 * the limit amounts become the bytes of their decimal text, and single-byte settings take the
 * first hex byte. The map is copied on construction, so later changes to the caller's map do not
 * reach this record.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.eptapi.utils.BytesUtil;
import java.util.HashMap;
import java.util.Map;

/**
 * One terminal AID record. Its values are hex, except the contactless and EC limits rfLimt,
 * rfCVMLimt, rfFloorLmt and ecLimt, which are decimal amounts in cents. An absent value is null.
 */
public class AidParameter implements Cloneable {
	private Map<String, String> values;

	public AidParameter(Map<String, String> values) {
		this.values = new HashMap<String, String>(values);
	}

	private byte[] hex(String name) {
		return BytesUtil.hexString2Bytes(values.get(name));
	}

	private byte[] text(String name) {
		String v = values.get(name);
		// Uses the decimal text itself, e.g. "10000" becomes the five bytes of its characters, in
		// the platform's default charset.
		return v == null ? null : v.getBytes();
	}

	private byte single(String name) {
		byte[] v = hex(name);
		// A null or empty conversion gives 0; "0A1B" gives 0x0A and the rest is ignored.
		return v == null || v.length == 0 ? 0 : v[0];
	}

	public byte[] getAID() { return hex("aid"); }
	public byte getPartSelect() { return single("partSelect"); }
	public byte[] getDDOL() { return hex("ddol"); }
	public byte[] getAppVerNo() { return hex("appVerNo"); }
	public byte getPercent() { return single("percent"); }
	public byte getMaxPercent() { return single("maxPercent"); }
	public byte[] getLmt() { return hex("lmt"); }
	public byte[] getFloorLmt() { return hex("floorLmt"); }
	public byte[] getTACDefault() { return hex("tacDefault"); }
	public byte[] getTACDenial() { return hex("tacDenial"); }
	public byte[] getTACOnline() { return hex("tacOnline"); }
	public byte[] getRfLimt() { return text("rfLimt"); }
	public byte[] getRfCVMLimt() { return text("rfCVMLimt"); }
	public byte[] getRfFloorLmt() { return text("rfFloorLmt"); }
	public byte[] getEcLimt() { return text("ecLimt"); }
	public byte getEcflag() { return single("ecflag"); }
	public byte[] getTmCap() { return hex("tmCap"); }
	public byte[] getTmCapAd() { return hex("tmCapAd"); }

	@Override
	public AidParameter clone() {
		// Goes through the copying constructor, so the clone has its own map.
		return new AidParameter(values);
	}
}
