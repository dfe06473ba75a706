// Stand-in for the terminal vendor's pinpad SDK: the pinpad settings.
package com.landicorp.pinpad;

public class PinpadCfg {
	public boolean mEnableKeyTone;
}
