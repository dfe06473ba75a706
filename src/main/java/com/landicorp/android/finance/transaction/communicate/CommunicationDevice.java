/*
 * Declares a network link that callers switch on and off, reset and ask for its local address, and
 * whose state changes reach a listener until stopListen is called.
 */
package com.landicorp.android.finance.transaction.communicate;

import java.net.InetAddress;

/**
 * A network device (Wi-Fi, mobile data). States: 0 connected, 1 connecting, 2 disconnected,
 * 3 suspended or other.
 */
public interface CommunicationDevice {
	boolean isSupport();

	void enable();

	void disable();

	void listenState(OnStateChangeListener listener);

	void stopListen();

	InetAddress getAddress();

	void reset();

	interface OnStateChangeListener {
		void onStateChanged(int state);
	}
}
