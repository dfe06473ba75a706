// Stand-in for the terminal vendor's pinpad SDK: the pinpad information.
package com.landicorp.pinpad;

public class PinpadInfo {
	public String mName;
}
