/*
 * Mutable holder for one APN entry; id starts at -1, so an entry that is never given an id fails
 * isValid.
 */
package com.landicorp.android.finance.transaction.communicate;

/**
 * One APN row: its id, name and the user and password it signs in with.
 */
public class WirelessInfo {
	private int id = -1;
	private String apn;
	private String user;
	private String password;

	/** A row read from the APN table: it has an id and a name. */
	public boolean isValid() {
		// Needs a non-negative id and a non-empty name; user and password are not checked and may
		// be null.
		return id >= 0 && apn != null && apn.length() > 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getApn() {
		return apn;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
