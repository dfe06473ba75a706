// Stand-in for the terminal vendor's pinpad SDK: what checkKey tells of a key.
package com.landicorp.pinpad;

public class KeyInfo {
	public byte mKeyUsage;
	public char mKeyAlgorithm;
}
