/*
 * Holds, unchanged, the paths and passwords for a TLS link's certificate files; it only stores the
 * four strings given to the constructor and hands them back through getters, doing no file access
 * or checking of its own.
 */
package com.landicorp.android.finance.transaction.communicate;

/**
 * The certificate files of a TLS link: the CA file and its password, and the client keystore and
 * its password.
 */
public class CertInfo {
	private final String caFilePath;
	private final String caPassword;
	private final String clientCertPath;
	private final String clientKey;

	public CertInfo(String caFilePath, String caPassword, String clientCertPath, String clientKey) {
		this.caFilePath = caFilePath;
		this.caPassword = caPassword;
		this.clientCertPath = clientCertPath;
		this.clientKey = clientKey;
	}

	public String getCAFilePath() {
		return caFilePath;
	}

	public String getCAPassword() {
		return caPassword;
	}

	public String getClientCertPath() {
		return clientCertPath;
	}

	public String getClientKey() {
		return clientKey;
	}
}
