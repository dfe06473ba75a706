// Stand-in for the terminal vendor's EMV kernel SDK: one application a card offers.
package com.landicorp.android.eptapi.emv.data;

public class CandidateAppInfo {
	private byte[] aid;
	private byte[] appLabel;
	private byte[] apn;

	public CandidateAppInfo(byte[] aid, byte[] appLabel, byte[] apn) {
		this.aid = aid;
		this.appLabel = appLabel;
		this.apn = apn;
	}

	public byte[] getAID() { return aid; }
	public byte[] getAppLabel() { return appLabel; }
	public byte[] getAPN() { return apn; }
	public void setAppLabel(byte[] v) { appLabel = v; }
	public void setAPN(byte[] v) { apn = v; }
}
