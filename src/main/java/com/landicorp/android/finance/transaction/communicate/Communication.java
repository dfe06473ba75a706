/*
 * Owns the single link to the host. transfer starts a new thread per request that opens a
 * SocketConnection from the settings, swaps it in for the previous link under the instance lock,
 * then sends, receives and passes the reply to a ResponseHandler. Every outcome is mapped onto a
 * RESULT_ code, and listener calls happen on that worker thread.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;
import com.landicorp.android.finance.transaction.util.SyncedSettings;
import java.io.IOException;

/**
 * Sends one request to the host and hands on its response, off the UI thread. It reports the
 * states 1 preparing, 2 connecting, 3 sending, 4 receiving and 7 processing, and ends each
 * transfer with exactly one onTransferFinish. The link stays open after a transfer until hangUp or
 * the next transfer.
 */
public class Communication {
	/**
	 * Result codes passed to onTransferFinish; a ResponseHandler returns one of them.
	 */
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_CONNECT_TIMEOUT = 1;
	public static final int RESULT_RECEIVE_TIMEOUT = 2;
	public static final int RESULT_INTERRUPTED = 3;
	public static final int RESULT_IO_ERROR = 4;
	public static final int RESULT_MAC_ERROR = 5;
	public static final int RESULT_PACKET_ERROR = 6;

	private static final Communication INSTANCE = new Communication();
	/**
	 * Volatile because the worker thread reads these while other threads replace them.
	 */
	private volatile OnTransferStateChangeListener stateListener;
	private volatile OnTransferResultListener resultListener;
	private Connection connection;

	public static Communication getInstance() {
		return INSTANCE;
	}

	public void setOnTransferStateChangeListener(OnTransferStateChangeListener listener) {
		stateListener = listener;
	}

	public void setOnTransferResultListener(OnTransferResultListener listener) {
		resultListener = listener;
	}

	/** Closes the link, and aborts a transfer that is still connecting. */
	public synchronized void hangUp() {
		if (connection == null)
			return;
		connection.abort();
		try {
			// Errors while disconnecting are ignored so the link is always dropped.
			connection.disconnect();
		} catch (Exception e) {
		}
		connection = null;
	}

	public void transfer(final SyncedSettings settings, final byte[] request, final ResponseHandler handler) {
		new Thread("Communication") {
			@Override
			public void run() {
				try {
					setState(1);
					Connection c = new SocketConnection(settings);
					synchronized (Communication.this) {
						// Closing the old link and recording the new one happen under one lock, so
						// a concurrent hangUp closes one or the other.
						hangUp();
						connection = c;
					}
					byte[] response;
					// A simple-IO link sends and receives in one call, reporting only state 3
					// before state 7.
					if (c.isSimpleIO()) {
						setState(3);
						response = c.simpleSendAndReceive(null, request);
					} else {
						setState(2);
						c.connect(null);
						setState(3);
						c.send(request);
						setState(4);
						response = c.receive();
					}
					setState(7);
					int result = handler.onResponse(response);
					// Any failure code other than a MAC error gets the parsing-error message.
					finish(result, result == RESULT_SUCCESS ? null : result == RESULT_MAC_ERROR ? "MAC校验错误" : "报文解析错误");
				} catch (CommunicateTimeoutException e) {
					finish(e.isConnectTimeout() ? RESULT_CONNECT_TIMEOUT : RESULT_RECEIVE_TIMEOUT, e.getMessage());
				} catch (CommunicateInterruptException e) {
					finish(RESULT_INTERRUPTED, e.getMessage());
				} catch (IOException | RuntimeException e) {
					finish(RESULT_IO_ERROR, e.toString());
				}
			}
		}.start();
	}

	private void setState(int state) {
		// Read once into a local so a listener cleared meanwhile is not called after the null
		// check.
		OnTransferStateChangeListener l = stateListener;
		if (l != null)
			l.onCommunicationStateChange(state);
	}

	/** Ends a transfer; also used when a request cannot be made at all. */
	public void finish(int result, String msg) {
		// With no result listener set, the outcome is dropped.
		OnTransferResultListener l = resultListener;
		if (l != null)
			l.onTransferFinish(result, msg);
	}

	/** Handles the response body, returning RESULT_SUCCESS or the error found in it. */
	public interface ResponseHandler {
		int onResponse(byte[] response);
	}

	public interface OnTransferStateChangeListener {
		void onCommunicationStateChange(int state);
	}

	public interface OnTransferResultListener {
		void onTransferFinish(int result, String msg);
	}
}
