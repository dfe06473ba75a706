// Stand-in for the terminal vendor's pinpad SDK: a boolean out-parameter.
package com.landicorp.pinpad;

public class BooleanWraper {
	private boolean value;

	public boolean getBooleanValue() {
		return value;
	}

	public void setBooleanValue(boolean value) {
		this.value = value;
	}
}
