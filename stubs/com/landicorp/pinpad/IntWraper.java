// Stand-in for the terminal vendor's pinpad SDK: an int out-parameter.
package com.landicorp.pinpad;

public class IntWraper {
	private int value;

	public int getIntValue() {
		return value;
	}

	public void setIntValue(int value) {
		this.value = value;
	}
}
