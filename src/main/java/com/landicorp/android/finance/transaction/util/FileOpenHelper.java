package com.landicorp.android.finance.transaction.util;

import java.io.InputStream;
import java.util.List;

/**
 * Callers supply file access; listDir filters an absolute directory's entries by a regex.
 */
public interface FileOpenHelper {
	InputStream openInputFile(String filename);
	InputStream openRelativeInputFile(String path, String filename);
	boolean isRelative(String path);
	List<String> listDir(String absolutePath, String regex);
}
