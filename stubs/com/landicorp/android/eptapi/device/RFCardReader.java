// Stand-in for the terminal vendor's device SDK: the contactless reader. A test or the example puts a card in the field with setCardPresent.
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.exception.RequestException;

public class RFCardReader {
	private static final RFCardReader INSTANCE = new RFCardReader();
	private volatile boolean cardPresent;

	public static RFCardReader getInstance() {
		return INSTANCE;
	}

	/**
	 * Reports only setCardPresent's flag; the SDK asks the reader.
	 */
	public boolean exists() throws RequestException {
		return cardPresent;
	}

	public void setCardPresent(boolean present) {
		cardPresent = present;
	}
}
