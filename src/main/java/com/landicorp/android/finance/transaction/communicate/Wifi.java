/*
 * A Wi-Fi CommunicationDevice singleton that polls the radio on a background thread and reports
 * changes to a listener as small integer codes through a Handler. init must be called with a
 * Context first, because polling and getAddress both use the WifiManager and ConnectivityManager
 * it fetches. listenState stops any earlier poller and starts a thread that reads getWifiState
 * every 100 ms. Disabling maps to 3 and disabled to 2. Enabled or enabling is refined with the IP
 * address and NetworkInfo into 0 for connected, 1 for connecting, 2 for unavailable and 3 for not
 * connected. stopListen clears the shared volatile flag and waits for the thread to end.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Wifi implements CommunicationDevice {

	private static Wifi instance = new Wifi();

	private android.net.wifi.WifiManager wifi;

	private ConnectivityManager connMgr;
	
	private Thread stateThread;
	
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that loads the
	 * class, and listener callbacks run on that thread.
	 */
	private Handler handler = new Handler();

	private Wifi() {
	}
	
	public void init(Context context) {
		wifi = (android.net.wifi.WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public boolean isSupport() {
		return true;
	}

	@Override
	public void enable() {

	}

	@Override
	public void disable() {

	}

	/**
	 * Starts true, so the first listenState calls stopListen, which does nothing while stateThread
	 * is null.
	 */
	private volatile boolean isListening = true;

	@Override
	public synchronized void listenState(final OnStateChangeListener listener) {
		if (isListening) {
			stopListen();
		}

		isListening = true;
		stateThread = new Thread(new Runnable() {
			int lastState = -1;
			int lastEnabledState = -1;
			@Override
			public void run() {
				while (isListening) {
					final int currentState = wifi.getWifiState();
					if (lastState != currentState) {
						if (currentState == WifiManager.WIFI_STATE_ENABLED
								|| currentState == WifiManager.WIFI_STATE_ENABLING) {
							// Being enabled.
							lastState=-1;
							notifyEnabledStatus();
						}else{
							// Each other state is posted once per change; WIFI_STATE_UNKNOWN is
							// recorded but the switch reports nothing for it.
							lastState=currentState;
							handler.post(new Runnable() {
								@Override
								public void run() {
									switch (currentState) {
									case WifiManager.WIFI_STATE_DISABLING:
										listener.onStateChanged(3);
										break;
									case WifiManager.WIFI_STATE_DISABLED:
										listener.onStateChanged(2);
										break;
									}
								}
							});
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			public void notifyEnabledStatus() {
				final int currentStatus;
				// Any assigned address counts as connected (0) without checking NetworkInfo.
				if (getAddress() != null) {
					currentStatus=0;
				}else{
					NetworkInfo info = connMgr
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (!info.isAvailable()) {
						currentStatus=2;
					}else{
						if (info.isConnected()) {
							currentStatus=0;
						}else if(info.isConnectedOrConnecting()){
							currentStatus=1;
						}else {
							currentStatus=3;
						}
					}
				}
				// Only a change is posted; the callback reads lastEnabledState when it runs on the
				// handler thread.
				if (lastEnabledState != currentStatus) {
					lastEnabledState=currentStatus;
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onStateChanged(lastEnabledState);
						}
					});
				}
			}
		});
		stateThread.start();
	}

	@Override
	public synchronized void stopListen() {
		if (isListening&&null!=stateThread) {
			isListening=false;
			// Spins until the poller sees the cleared flag, which takes at most about one 100 ms
			// sleep plus one poll.
			while (true) {
				if (!stateThread.isAlive()) {
					stateThread = null;
					break;
				}
			}
		}
	}

	public static Wifi getInstance() {
		return instance;
	}

	private boolean isApConnected() {
		// A zero IP address means no address has been assigned yet.
		if (wifi.getConnectionInfo().getIpAddress() != 0)
			return true;
		return false;
	}

	@Override
	public InetAddress getAddress() {
		if (!isApConnected()) {
			return null;
		}
		int ip = wifi.getDhcpInfo().ipAddress;
		byte [] segs = new byte[4];
		// The DHCP address keeps its first octet in the lowest byte: 0x0101A8C0 gives segs 192,
		// 168, 1, 1.
		for(int i=0;i<4;i++){
			segs[i]=(byte) (ip>>(8*i)&0xFF);
		}
		try {
			return InetAddress.getByAddress(segs);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void restore() {
		
	}

	@Override
	public void reset() {
		// Both calls are empty in this class, so reset has no effect.
		disable();
		enable();
	}
}
