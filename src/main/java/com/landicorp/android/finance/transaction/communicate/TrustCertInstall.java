/*
 * Builds an in-memory trust store that holds one CA certificate read from the file path in
 * CertInfo, for the communication code to use. The constructor takes the password from CertInfo
 * and calls init, which creates an empty keystore of the platform default type because hasLoad
 * starts false. install then parses the X.509 certificate file, stores it under a fixed alias and
 * records that alias. It also sets hasLoad, so later calls return the same keystore without
 * reading the file again. A private method can write the keystore to a file under the same
 * password.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class TrustCertInstall {
	/**
	 * Path of a stored keystore; truststoreFile is built from it during field initialisation, and
	 * the file branch of init reads from it.
	 */
	private String mytruststore = "/mnt/sdcard/keystore/mytruststore";
	private File truststoreFile = new File(mytruststore);
	private KeyStore keystore = null;
	/**
	 * Aliases in the order they were read from the store file or installed.
	 */
	private List<String> listAliase = new ArrayList<String>();
	private static final String TAG = "TrustCertInstall";
	private String trustPasswprd = null;
	/**
	 * False until install succeeds or the file branch loads a store; install returns early once it
	 * is true.
	 */
	private boolean hasLoad;
	private CertInfo mcertInfo;

	public TrustCertInstall(CertInfo certInfo) {
		trustPasswprd = certInfo.getCAPassword();
		mcertInfo = certInfo;
		init();
	}

	private void init() {
		FileInputStream in = null;
		// With hasLoad false, load(null, null) creates an empty store; a failure is only printed,
		// so keystore can stay null or unloaded.
		if (!hasLoad) {
			try {
				keystore = KeyStore.getInstance(KeyStore.getDefaultType());
				keystore.load(null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The store is read from truststoreFile with the password, and each alias is recorded
			// and logged; an empty store returns after logging its size.
			try {
				keystore = KeyStore.getInstance(KeyStore.getDefaultType());
				in = new FileInputStream(truststoreFile);
				keystore.load(in, trustPasswprd == null ? null : trustPasswprd
						.toCharArray());
				in.close();
				Log.d(TAG, "init mytruststore from a file");
				hasLoad = true;
				int size = keystore.size();
				Log.d(TAG, "myks size=" + Integer.toString(size));
				Enumeration<String> aliases = keystore.aliases();
				if (aliases.hasMoreElements() == false) {
					Log.d(TAG, "no any aliases");
					return;
				}
				KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(
						trustPasswprd == null ? null
								: trustPasswprd.toCharArray());
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					listAliase.add(alias);
					KeyStore.Entry entry = keystore.getEntry(alias, pp);
					Log.d(TAG, "extracted alias = " + alias + ", entry="
							+ entry.getClass());
					if (entry instanceof KeyStore.TrustedCertificateEntry) {
						Log.d(TAG, "is trustEntry!");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the stream again if an exception came before the close in the try block.
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A null return means the CA file was missing, was not a valid certificate or was rejected by
	 * the keystore; hasLoad then stays false, so a later call tries again.
	 */
	public KeyStore install() {
		if (hasLoad) {
			return keystore;
		}

		String name = "FinanceCA";
		InputStream trustFile = null;
		try {
			trustFile = new FileInputStream(mcertInfo.getCAFilePath());

			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			X509Certificate cert = (X509Certificate) certFactory
					.generateCertificate(trustFile);
			// Trusted certificate entries take no protection parameter, hence the null.
			keystore.setEntry(name, new KeyStore.TrustedCertificateEntry(cert),
					null);
			// 保存别名
			listAliase.add(name);
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (trustFile != null) {
					trustFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only after the certificate was stored, so a failed install never marks the store
		// as loaded.
		hasLoad = true;
		return keystore;

	}

	/**
	 * Writes keystore to the given path under the same password and returns it, or returns null on
	 * any exception.
	 */
	private KeyStore saveToFile(String truststorename) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(truststorename);
			keystore.store(out,
					trustPasswprd == null ? null : trustPasswprd.toCharArray());
			Log.d(TAG, "save mytruststore:" + truststorename);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return keystore;
	}
}
