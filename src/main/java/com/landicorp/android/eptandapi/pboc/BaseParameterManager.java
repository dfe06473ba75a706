/*
 * Loads, lists and looks up parameter records. Subclasses decide how a line's name/value map
 * becomes a record and which bytes identify it. All access is synchronized on the manager, so a
 * load cannot interleave with a walk or a lookup.
 */
package com.landicorp.android.eptandapi.pboc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Terminal parameters read from a text file, one record a line of name=value pairs separated by
 * spaces; '#' starts a comment. Records keep the file's order.
 */
public abstract class BaseParameterManager<T> {
	private final List<T> params = new ArrayList<T>();

	public interface EachHandler<T> {
		/** Returns true to go on. */
		boolean handle(T param);
	}

	protected abstract T makeParameter(Map<String, String> values);

	protected abstract byte[] getParameterId(T param);

	/** Replaces the records with those of the file. */
	public synchronized void load(InputStream is) throws IOException {
		// The list is cleared first, so if reading fails halfway, only the records read so far
		// remain.
		params.clear();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			// Only a line that begins with '#' after trimming is skipped.
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			Map<String, String> values = new HashMap<String, String>();
			for (String pair : line.split("\\s+")) {
				int eq = pair.indexOf('=');
				// Splits at the first '=', so "a=b=c" gives name a and value "b=c". A pair with no
				// '=' makes substring throw, and a repeated name keeps its last value.
				values.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
			params.add(makeParameter(values));
		}
	}

	public synchronized void foreach(EachHandler<T> handler) {
		// The lock is held through every handler call, so a load from another thread waits until
		// the walk ends.
		for (T param : params) {
			if (!handler.handle(param))
				return;
		}
	}

	public synchronized T get(int index) {
		return index >= 0 && index < params.size() ? params.get(index) : null;
	}

	/** The record whose id equals id. */
	public synchronized T find(byte[] id) {
		// The first match in file order wins.
		for (T param : params) {
			if (Arrays.equals(getParameterId(param), id))
				return param;
		}
		return null;
	}
}
