// Stand-in for the terminal vendor's pinpad SDK: a key's usage and algorithm ('T' TDES, 'M' SM4).
package com.landicorp.pinpad;

public class KeyCfg {
	public byte mKeyUsage;
	public char mKeyAlgorithm = 'T';
	public char mModeOfUse;
	public byte mVersionNumber;
	public byte mExportability;

	public KeyCfg() {
	}

	public KeyCfg(byte usage, char algorithm, char modeOfUse, byte version, byte exportability) {
		mKeyUsage = usage;
		mKeyAlgorithm = algorithm;
		mModeOfUse = modeOfUse;
		mVersionNumber = version;
		mExportability = exportability;
	}
}
