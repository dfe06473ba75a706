// Stand-in for the terminal vendor's EMV kernel SDK: one SM2 (GM) CA public key.
package com.landicorp.android.eptapi.emv.data;

public class GMPublicKeyInfo {
	public byte[] rid;
	public byte index;
	public byte[] key;
}
