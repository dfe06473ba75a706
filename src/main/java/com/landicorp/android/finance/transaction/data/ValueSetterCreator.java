/*
 * Turns a key spec into a ValueSetter that, on each call, splits off an optional store prefix and
 * passes the value to the matching DataManager setter.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;

/**
 * A plain key writes a context value; the prefixes attr:, persist:, reversal: and field: write the
 * other stores.
 */
public class ValueSetterCreator {
	public static ValueSetter create(final String spec) {
		return new ValueSetter() {
			@Override
			public void setValue(DataManager target, String value) {
				// There is no param: store here, so "param:x", like any unknown prefix, writes the
				// context value keyed by the whole spec.
				int colon = spec.indexOf(':');
				String store = colon < 0 ? "" : spec.substring(0, colon);
				String name = spec.substring(colon + 1);
				if (store.equals("attr"))
					target.setAttribute(name, value);
				else if (store.equals("persist"))
					target.setPersistenceValue(name, value);
				else if (store.equals("reversal"))
					target.setReversalData(name, value);
				else if (store.equals("field"))
					target.setFieldValue(name, value);
				else
					target.setValue(spec, value);
			}
		};
	}
}
