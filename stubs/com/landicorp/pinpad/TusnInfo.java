// Stand-in for the terminal vendor's pinpad SDK: the terminal unique serial number, with its MAC.
package com.landicorp.pinpad;

public class TusnInfo {
	public byte[] mTusn;
	public byte[] mMac;
}
