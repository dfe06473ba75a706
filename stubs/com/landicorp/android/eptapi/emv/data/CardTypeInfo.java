// Stand-in for the terminal vendor's EMV kernel SDK: the reader a selection runs on (type 0 contact, 1 contactless).
package com.landicorp.android.eptapi.emv.data;

public class CardTypeInfo {
	public int cardType, protocol;
	public String deviceName;

	public void setCardType(int v) { cardType = v; }
	public void setProtocol(int v) { protocol = v; }
	public void setDeviceName(String v) { deviceName = v; }
}
