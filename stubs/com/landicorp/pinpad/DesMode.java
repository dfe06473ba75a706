// Stand-in for the terminal vendor's pinpad SDK: the DES direction (0 encrypt, 1 decrypt) and mode (0 ECB).
package com.landicorp.pinpad;

public class DesMode {
	public byte mDirection;
	public byte mMode;

	public DesMode(byte direction, byte mode) {
		mDirection = direction;
		mMode = mode;
	}
}
