/*
 * Name-to-text map filled only from this package; an unknown name gives null, and a later template
 * with the same name replaces the earlier one.
 */
package com.landicorp.android.finance.transaction.printer;

import java.util.HashMap;
import java.util.Map;

/**
 * The print templates by name.
 */
public class PrinterTemplateManager {
	private final Map<String, String> templates = new HashMap<String, String>();

	void addTemplate(String name, String template) {
		templates.put(name, template);
	}

	public String getTemplate(String name) {
		return templates.get(name);
	}
}
