// Stand-in for the terminal vendor's pinpad SDK: one PIN entry event (state 0 key, 1 done, 3 timeout, 4 cancel, 5 no PIN).
package com.landicorp.pinpad;

public class PinEntryEvent {
	public int mState;
	public int mKeyCode;
	public int mPinNumInputed;
	public byte[] mPinBlock;
}
