// Stand-in for the terminal vendor's EMV kernel SDK: one CA public key (RID, index, modulus, exponent).
package com.landicorp.android.eptapi.emv.data;

public class PublicKeyInfo {
	public byte[] rid;
	public byte index;
	public byte[] modulus;
	public byte[] exponent;
}
