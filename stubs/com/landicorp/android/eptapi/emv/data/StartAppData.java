// Stand-in for the terminal vendor's EMV kernel SDK: the data for GET PROCESSING OPTIONS.
package com.landicorp.android.eptapi.emv.data;

public class StartAppData {
	public byte transType;
	public int authAmount, otherAmount;
	public byte[] date, time;

	public void setTransType(byte v) { transType = v; }
	public void setAuthAmount(int v) { authAmount = v; }
	public void setOtherAmount(int v) { otherAmount = v; }
	public void setDate(byte[] v) { date = v; }
	public void setTime(byte[] v) { time = v; }
}
