/*
 * Keeps one shared set of card-number prefixes, and hasCard reports any number that begins with
 * one of them. Adding a prefix twice has no effect, and the set's order does not matter because
 * any match ends the search.
 */
package com.landicorp.android.eptandapi.pboc;

import java.util.HashSet;
import java.util.Set;

/**
 * The card numbers (or their leading digits) that may not be used.
 */
public class CardBinManager {
	private static final CardBinManager INSTANCE = new CardBinManager();
	private final Set<String> bins = new HashSet<String>();

	public static CardBinManager getInstance() {
		return INSTANCE;
	}

	public synchronized void addCardBin(String bin) {
		bins.add(bin);
	}

	/** True when the card number starts with a listed bin; false for null. */
	public synchronized boolean hasCard(String pan) {
		if (pan == null)
			return false;
		for (String bin : bins) {
			if (pan.startsWith(bin))
				return true;
		}
		return false;
	}
}
