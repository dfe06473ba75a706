/*
 * Keeps key-value settings in a Properties map that is loaded once from a file; setters change
 * only memory until sync stores the whole map back. The constructor first restores a leftover .bak
 * copy, then loads. sync marks with a FileSynchronizer before writing and calls its sync
 * afterwards. All access methods share the object's lock.
 */
package com.landicorp.android.finance.transaction.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings kept in a file: changes stay in memory until sync writes them out. SocketConnection
 * reads host.ip, host.port, host.ip2, host.port2 and timeout (seconds) from it.
 */
public class SyncedSettings {
	private final File file;
	private final Properties values = new Properties();

	public SyncedSettings(File file) {
		this.file = file;
		// A copy left by a write that never ended is the last good content.
		File backup = new File(file.getPath() + ".bak");
		// The result of renameTo is not checked; loading then reads whatever file is at the path
		// afterwards.
		if (backup.exists())
			backup.renameTo(file);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				values.load(in);
			} catch (IOException e) {
				// A read error is only logged, so the settings can stay empty or partly loaded.
				LogUtil.printStackTrace("SyncedSettings", e);
			}
		}
	}

	public synchronized String getValue(String key) {
		return values.getProperty(key);
	}

	public synchronized void setValue(String key, String value) {
		// A null value removes the key, because Properties cannot hold a null value.
		if (value == null)
			values.remove(key);
		else
			values.setProperty(key, value);
	}

	public synchronized void clear() {
		values.clear();
	}

	/** Writes the settings out, protected by a FileSynchronizer so a broken write can be undone. */
	public synchronized void sync() {
		FileSynchronizer synchronizer = new FileSynchronizer(file.getPath());
		synchronizer.mark();
		try (OutputStream out = new FileOutputStream(file)) {
			values.store(out, null);
		} catch (IOException e) {
			// A write error is only logged; the synchronizer's sync is still called afterwards.
			LogUtil.printStackTrace("SyncedSettings", e);
		}
		synchronizer.sync();
	}
}
