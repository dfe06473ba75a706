/*
 * Serves test configuration from the files map: every open, relative or not, looks up the bare
 * file name and gives null for a name never put in.
 */
package com.landicorp.android.finance.transaction.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Configuration files a test holds, by name. */
public class MapFileOpenHelper implements FileOpenHelper {
	public final Map<String, String> files = new HashMap<String, String>();

	@Override
	public InputStream openInputFile(String filename) {
		String text = files.get(filename);
		return text == null ? null : new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * path is ignored, so a relative open finds the same entry as a plain one.
	 */
	@Override
	public InputStream openRelativeInputFile(String path, String filename) {
		return openInputFile(filename);
	}

	@Override
	public boolean isRelative(String path) {
		return true;
	}

	/**
	 * Listing always gives null, not an empty list.
	 */
	@Override
	public List<String> listDir(String relativeFile, String dir) {
		return null;
	}
}
