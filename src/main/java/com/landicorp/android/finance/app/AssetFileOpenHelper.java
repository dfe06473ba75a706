/*
 * Maps the config loader's file requests onto the app's assets. A name starting with '/' has the
 * slash cut off and is taken from the assets root. Any other name is joined to the folder of the
 * file that names it, e.g. "packet.xml" named in "conf/app.xml" opens "conf/packet.xml". A missing
 * asset gives null rather than an exception.
 */
package com.landicorp.android.finance.app;

import android.content.res.AssetManager;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Opens the configuration files from the application's assets. A relative name is taken from the
 * folder of the file that names it.
 */
class AssetFileOpenHelper implements FileOpenHelper {
	private final AssetManager assets;

	AssetFileOpenHelper(AssetManager assets) {
		this.assets = assets;
	}

	@Override
	public InputStream openInputFile(String filename) {
		try {
			return assets.open(filename);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public InputStream openRelativeInputFile(String path, String filename) {
		if (filename == null)
			return null;
		return openInputFile(isRelative(filename) ? folderOf(path) + filename : filename.substring(1));
	}

	@Override
	public boolean isRelative(String path) {
		return !path.startsWith("/");
	}

	/** The entries of the folder dir, taken from the folder of relativeFile; null if it has none. */
	@Override
	public List<String> listDir(String relativeFile, String dir) {
		try {
			String[] entries = assets.list(folderOf(relativeFile) + dir);
			// An empty listing and a failed one both give null.
			return entries == null || entries.length == 0 ? null : Arrays.asList(entries);
		} catch (IOException e) {
			return null;
		}
	}

	private static String folderOf(String path) {
		int slash = path.lastIndexOf('/');
		// Keeps the trailing slash so a name can be appended directly; a path with no slash gives
		// "", the assets root.
		return slash < 0 ? "" : path.substring(0, slash + 1);
	}
}
