/*
 * Holds one row's values keyed by field name in insertion order; adding a name again replaces its
 * value but keeps its first position.
 */
package com.landicorp.android.finance.transaction.database;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row: its fields in the order they were added, null values kept.
 */
public class DBRecord {
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	public void add(String fieldName, String value) {
		fields.put(fieldName, value);
	}

	public String get(String fieldName) {
		return fields.get(fieldName);
	}

	/** Stops when the handler returns true. */
	public void foreachField(FieldHandler handler) {
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// A true from the handler ends the walk early, for example once the wanted field has
			// been found.
			if (handler.handle(field.getKey(), field.getValue()))
				return;
		}
	}

	public interface FieldHandler {
		boolean handle(String fieldName, String fieldValue);
	}
}
