/*
 * Looks up a response code's text in a map; setting a code again replaces its text, and an unknown
 * code gives null.
 */
package com.landicorp.android.finance.transaction;

import java.util.HashMap;
import java.util.Map;

/**
 * Response-code texts, e.g. "05" to its description.
 */
public class CodeDescriptor {
	private final Map<String, String> descriptions = new HashMap<String, String>();

	public void setCodeConfig(String code, String description) {
		descriptions.put(code, description);
	}

	public String getCodeDescription(String code) {
		return descriptions.get(code);
	}
}
