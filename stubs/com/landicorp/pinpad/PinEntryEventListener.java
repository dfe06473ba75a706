// Stand-in for the terminal vendor's pinpad SDK: the PIN entry listener.
package com.landicorp.pinpad;

public interface PinEntryEventListener {
	int onPinEntryEvent(PinEntryEvent event);
}
