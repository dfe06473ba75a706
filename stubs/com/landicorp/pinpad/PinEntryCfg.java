// Stand-in for the terminal vendor's pinpad SDK: the PIN entry settings (algId 0 online block under a key, 3 offline plain block).
package com.landicorp.pinpad;

public class PinEntryCfg {
	public byte mAlgId;
	public KeyHandle mPinKey;
	public byte[] mPanBlock;
	public byte[] mLenLimit;
	public int mTimeoutBetweenPinKeys;
	public int mTimeout;
	public int mReactionMode;

	public PinEntryCfg(byte algId, KeyHandle pinKey, byte[] panBlock, byte[] lenLimit) {
		mAlgId = algId;
		mPinKey = pinKey;
		mPanBlock = panBlock;
		mLenLimit = lenLimit;
	}

	public PinEntryCfg(byte algId, KeyHandle pinKey, byte[] panBlock, byte[] lenLimit, byte blockFormat,
			byte reserved, int timeoutBetweenPinKeys, int timeout, int reactionMode) {
		this(algId, pinKey, panBlock, lenLimit);
		mTimeoutBetweenPinKeys = timeoutBetweenPinKeys;
		mTimeout = timeout;
		mReactionMode = reactionMode;
	}
}
