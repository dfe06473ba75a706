// Stand-in for the terminal vendor's device SDK: the device service session. No device here, so logout does nothing.
package com.landicorp.android.eptapi;

public class DeviceService {
	public static void logout() {
	}
}
