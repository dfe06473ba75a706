/*
 * Keeps a copy of a file while it is rewritten. A missing file needs no copy and counts as
 * success, and the copy is synced to storage before fsBackup returns true. fsEndBackup opens the
 * file in append mode without writing, only to sync it, and returns true once the copy is gone.
 */
package com.landicorp.android.eptandapi.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Protects a file while it is rewritten: fsBackup keeps a copy (path + ".bak"), fsEndBackup
 * flushes the new content to storage and drops the copy.
 */
public class ProtectFile {
	public static boolean fsBackup(String path) {
		File file = new File(path);
		if (!file.exists())
			return true;
		try (InputStream in = new FileInputStream(file); FileOutputStream out = new FileOutputStream(path + ".bak")) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			out.getFD().sync();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean fsEndBackup(String path) {
		try (FileOutputStream out = new FileOutputStream(path, true)) {
			out.getFD().sync();
		} catch (IOException e) {
			return false;
		}
		return new File(path + ".bak").delete() || !new File(path + ".bak").exists();
	}
}
