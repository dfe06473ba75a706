// Stand-in for the terminal vendor's device SDK: the IC card slot. A test or the example puts a card in with setCardPresent.
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.exception.RequestException;

public class InsertCardReader {
	private static final InsertCardReader INSTANCE = new InsertCardReader();
	private volatile boolean cardPresent;

	public static InsertCardReader getInstance() {
		return INSTANCE;
	}

	/**
	 * Reports only setCardPresent's flag; the SDK asks the slot.
	 */
	public boolean isCardExists() throws RequestException {
		return cardPresent;
	}

	public void setCardPresent(boolean present) {
		cardPresent = present;
	}
}
