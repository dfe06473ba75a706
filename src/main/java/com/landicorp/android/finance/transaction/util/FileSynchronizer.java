/*
 * Wraps one file path with ProtectFile backup calls: mark calls fsBackup and sync calls
 * fsEndBackup. Both do nothing when the FileBackuper class could be loaded during static
 * initialisation.
 */
package com.landicorp.android.finance.transaction.util;

import com.landicorp.android.eptandapi.file.ProtectFile;

public class FileSynchronizer {

	private static boolean useFileBackuper = true;

	static {
		try {
			Class.forName("com.landicorp.android.eptapi.file.FileBackuper");
		} catch (ClassNotFoundException e) {
			useFileBackuper = false;
		}
	}

	private String filepath;

	public FileSynchronizer(String f) {
		this.filepath = f;
	}

	public void mark() {
		if(!useFileBackuper){
			ProtectFile.fsBackup(filepath);
		}
	}

	public void sync() {
		if(!useFileBackuper){
			ProtectFile.fsEndBackup(filepath);
		}
	}
}
