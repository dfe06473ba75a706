// Stand-in for the terminal vendor's pinpad SDK: the handle of one key in a key area.
package com.landicorp.pinpad;

public class KeyHandle {
	private final KapId kapId;
	private final int keyId;

	public KeyHandle(KapId kapId, int keySystem, int keyId) {
		this.kapId = kapId;
		this.keyId = keyId;
	}

	public KapId getKapId() {
		return kapId;
	}

	public int getKeyId() {
		return keyId;
	}
}
