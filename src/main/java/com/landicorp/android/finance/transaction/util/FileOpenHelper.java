package com.landicorp.android.finance.transaction.util;

import java.io.InputStream;
import java.util.List;

/**
 * Callers supply file access; listDir gives the entry names of the folder dir, taken relative to
 * the folder of relativeFile, or null when it cannot be listed.
 */
public interface FileOpenHelper {
	InputStream openInputFile(String filename);
	InputStream openRelativeInputFile(String path, String filename);
	boolean isRelative(String path);
	List<String> listDir(String relativeFile, String dir);
}
