/*
 * Turns a config string into a ValueGetter that resolves it against a DataManager on every call,
 * not when it is created. A spec that is one whole reference returns that value as it is.
 * Otherwise each reference is replaced in place through read, which splits off the store prefix
 * and calls the matching DataManager getter.
 */
package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain text is a literal. ${name} reads a context value, and ${attr:n}, ${param:n}, ${persist:n},
 * ${reversal:n} and ${field:n} read the other stores. Text around the references is kept, e.g.
 * "No.${trace}". A reference to something absent reads as null when it stands alone, as "" inside
 * other text.
 */
public class ValueGetterCreator {
	private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]*)\\}");

	public static ValueGetter create(final String spec) {
		return new ValueGetter() {
			@Override
			public String getValue(DataManager manager) {
				if (spec == null)
					return null;
				Matcher m = REFERENCE.matcher(spec);
				// matches requires the whole spec to be a single reference, such as "${trace}", so
				// an absent value keeps its null here.
				if (m.matches())
					return read(manager, m.group(1));
				StringBuffer sb = new StringBuffer();
				while (m.find()) {
					String v = read(manager, m.group(1));
					// quoteReplacement keeps any $ or \ in a value literal instead of reading it
					// as a group reference.
					m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
				}
				m.appendTail(sb);
				return sb.toString();
			}
		};
	}

	static String read(DataManager manager, String reference) {
		int colon = reference.indexOf(':');
		// An unknown prefix falls through to getValue with the whole reference, colon included, so
		// "x:y" reads the context key "x:y".
		String store = colon < 0 ? "" : reference.substring(0, colon);
		String name = reference.substring(colon + 1);
		if (store.equals("attr"))
			return manager.getAttribute(name);
		if (store.equals("param"))
			return manager.getParameter(name);
		if (store.equals("persist"))
			return manager.getPersistenceValue(name);
		if (store.equals("reversal"))
			return manager.getReversalData(name);
		if (store.equals("field"))
			return manager.getFieldValue(name);
		return manager.getValue(reference);
	}
}
