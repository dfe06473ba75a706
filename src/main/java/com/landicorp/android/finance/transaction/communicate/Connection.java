/*
 * Declares the link to the host in two modes: either connect, send, receive and disconnect are
 * called in turn, or, when isSimpleIO is true, a single simpleSendAndReceive call does the whole
 * exchange. Timeouts and user aborts come back as their own checked exceptions, apart from
 * IOException.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;
import java.io.IOException;
import java.net.SocketAddress;

/**
 * A link to the host: connect, send a request, receive its response. A simple-IO connection does
 * both in one call.
 */
public interface Connection {
	void connect(SocketAddress localAddress) throws IOException, CommunicateTimeoutException, CommunicateInterruptException;

	void send(byte[] data) throws IOException, CommunicateTimeoutException, CommunicateInterruptException;

	byte[] receive() throws IOException, CommunicateTimeoutException, CommunicateInterruptException;

	void disconnect() throws IOException, CommunicateInterruptException;

	/**
	 * Tells the caller which of the two call patterns this connection expects.
	 */
	boolean isSimpleIO();

	byte[] simpleSendAndReceive(SocketAddress localAddress, byte[] data)
			throws IOException, CommunicateTimeoutException, CommunicateInterruptException;

	void abort();
}
