// Stand-in for the terminal vendor's pinpad SDK: the MAC padding and algorithm (0 ISO9797, 1 AES, 2 TDES-CBC, 3 SM4).
package com.landicorp.pinpad;

public class MacMode {
	public byte mPadding;
	public byte mAlgorithm;

	public MacMode(byte padding, byte algorithm, byte reserved, boolean useRouteEnc) {
		mPadding = padding;
		mAlgorithm = algorithm;
	}
}
