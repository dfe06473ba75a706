/*
 * Connects over plain TCP to a host, port, optional backup host and timeout read from
 * SyncedSettings, and exchanges messages framed by a two-byte big-endian length. connect cycles
 * through the primary and backup addresses, making a new socket after each failure, until one
 * connects, the overall timeout passes, or abort is requested. abort closes the socket, but only
 * while abort is enabled. connect enables it, and the first send disables it through
 * checkAbortedAndDisabledAbort. Subclasses change the socket type, address resolution and framing
 * by overriding createSocket, getInetSocketAddress, send and receive.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class SocketConnection implements Connection {

	/**
	 * initSocket replaces this socket, and the background thread started by closeSocket may set it
	 * to null.
	 */
	private Socket socket;
	private String ip;
	private int port;
	private String ip2;
	private int port2;
	/**
	 * Stored in seconds and multiplied by 1000 wherever a deadline is computed.
	 */
	private int timeout;
	/**
	 * isAbort is set only by abort, and isAbortEnabled is cleared by checkAbortedAndDisabledAbort.
	 * Both methods hold the lock on this.
	 */
	private boolean isAbort;
	private boolean isAbortEnabled;

	/**
	 * host.ip, host.port and timeout must be set to valid values, or parseInt throws. host.port2
	 * is read only when host.ip2 is set, and if it is missing or malformed it is left at 0.
	 */
	public SocketConnection(SyncedSettings syncedSettings) {
		setIp(syncedSettings.getValue("host.ip"));
		setPort(Integer.parseInt(syncedSettings
				.getValue("host.port")));
		setIp2(syncedSettings.getValue("host.ip2"));
		if (getIp2() != null) {
			String port2Str = syncedSettings
					.getValue("host.port2");
			try {
				if (port2Str != null) {
					setPort2(Integer.parseInt(port2Str));
				}
			} catch (NumberFormatException e) {
			}
		}

		setTimeout(Integer.parseInt(syncedSettings
				.getValue("timeout")));
	}

	@Override
	public void connect(SocketAddress localAddress) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		boolean isConnected = false;

		// 中断允许
		isAbortEnabled = true;

		// A socket must exist before the loop, because the loop calls bind and connect on it.
		initSocket();

		long startTime = System.currentTimeMillis();
		int timeoutMSec = getTimeout() * 1000;

		// Index 0 is the primary host and index 1 the backup. A null backup is skipped, so with no
		// backup only the primary is retried.
		String[] allIp = { getIp(), getIp2() };
		int[] allPort = { getPort(), getPort2() };

		do {
			for (int i = 0; i < allIp.length; i++) {
				if (allIp[i] == null) {
					// 没有备用主机
					continue;
				}
				try {
					Log.i("SocketConnection", "connecting--------------addr["
							+ allIp[i] + ":" + allPort[i] + "");
					try {
						// With a null localAddress nothing is bound, isBound stays false, and the
						// log line below is not reached.
						if (localAddress != null) {
							getSocket().bind(localAddress);
						}

						if (getSocket().isBound()) {
							Log.w("SocketConnection",
									"bind-succ ---------------------------------:::::::::: "
											+ localAddress.toString());
						}
					} catch (BindException be) {

						Log.w("SocketConnection",
								"bind-fail ---------------------------------:::::::::: "
										+ localAddress.toString());

						// The fresh socket is unbound, so this attempt goes ahead without the
						// requested local address.
						initSocket();
					}

					// Each attempt gets at most 15 s and no more than the time left before the
					// overall deadline.
					getSocket().connect(
							getInetSocketAddress(allIp[i], allPort[i]),
							getTimeoutOfOneConnect(startTime, timeoutMSec));

					isConnected = true;
					break;
				} catch (IOException e0) {
					e0.printStackTrace();
					// 中断检查
					checkAbortedOnConnecting();

					// The overall deadline is checked only after a failure. Until it passes, both
					// hosts keep being tried in turn.
					if (isTimeout(startTime, timeoutMSec)) {
						throw new CommunicateTimeoutException("服务器连接超时", true);
					}

					// The wait limit is recomputed on each pass. With R ms left it ends after
					// about R/2, capped at 15 s; for example, with 10 s left it waits about 5 s.
					// Abort is checked every 100 ms.
					if (e0 instanceof BindException
							|| e0 instanceof ConnectException) {
						// 绑定端口被占用时候，等待此绑定资源超时
						long timeoutOnFailStart = System.currentTimeMillis();
						do {
							// 中断检查
							checkAbortedOnConnecting();

							try {
								// 休眠
								Thread.sleep(100);
							} catch (InterruptedException ie) {
							}
						} while (!isTimeout(timeoutOnFailStart,
								getTimeoutOfOneConnect(startTime, timeoutMSec)));
					}

					// 关闭旧Socket，初始化Socket，产生新连接
					closeSocket();
					// A socket whose connect failed cannot be connected again, so each retry uses
					// a new one.
					initSocket();

					continue;
				}
			}

		} while (!isConnected);
	}

	/**
	 * With a 60 s timeout and 50 s already used, this returns 10000. After the deadline it returns
	 * 1 rather than 0, because 0 would make Socket.connect wait with no limit.
	 */
	protected int getTimeoutOfOneConnect(long beginTime, int timeoutMSec) {
		// 给一次连接时间尽量分配多一些时间
		int timeoutOfOneConnect = 15000;
		int remainConnectTime = (int) (beginTime + timeoutMSec - System
				.currentTimeMillis());

		if (remainConnectTime >= timeoutOfOneConnect) {
			return timeoutOfOneConnect;
		}
		if (remainConnectTime <= 0) {
			return 1;
		}
		return remainConnectTime;
	}

	/**
	 * 连接中可以中断
	 * <p>
	 * 无连接 | 连接中 | 已连接
	 * 
	 * @throws CommunicateInterruptException
	 * @throws IOException
	 */
	private void checkAbortedOnConnecting() throws CommunicateInterruptException,
			IOException {
		// A socket that is not connected is left for the caller's own close-and-recreate step.
		if (isAbort) {
			// 断开连接
			if (getSocket() != null && getSocket().isConnected()) {
				closeSocket();
			}
			throw new CommunicateInterruptException();
		}
	}

	@Override
	public void send(byte[] data) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		// Data longer than 65535 bytes cannot be framed, because only the low 16 bits of the
		// length are sent.
		checkAbortedAndDisabledAbort();
		// The frame is a 2-byte big-endian length, then the data, as receive reads it.
		getSocket().getOutputStream().write(BytesUtil.merage(new byte[][]{
				{(byte) (data.length >> 8), (byte) data.length}, data}));
	}

	@Override
	public byte[] receive() throws IOException, CommunicateTimeoutException,
			CommunicateInterruptException {
		// Polls available() every 100 ms, and the header and body phases share one deadline
		// measured from beginTime.
		InputStream is = getSocket().getInputStream();
		byte[] buffer = new byte[50];
		long beginTime = System.currentTimeMillis();
		/**
		 * 第一阶段，等待接收头
		 */
		while (is.available() < 2) {
			if (isTimeout(beginTime, getTimeout() * 1000)) {
				throw new CommunicateTimeoutException("数据接收超时", false);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		// At least two bytes are available at this point, so the header read finds them already
		// buffered.
		is.read(buffer, 0, 2);
		// For example, header bytes 0x00 0x05 give a body length of 5.
		int total = ((buffer[0] << 8) & 0xFF00) | (buffer[1] & 0x00FF);

		/**
		 * 第二阶段，等待接收主体
		 */
		while (is.available() < total) {
			if (isTimeout(beginTime, getTimeout() * 1000)) {
				// Bytes that arrived before the timeout are read and discarded, so they do not
				// remain in the stream.
				if (is.available() > 0) {
					buffer = new byte[is.available()];
					is.read(buffer);
				}
				throw new CommunicateTimeoutException("数据接收超时", false);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		buffer = new byte[total];
		is.read(buffer);
		return buffer;
	}

	/**
	 * Strictly greater, so the timeout counts as expired only after the full number of
	 * milliseconds has passed.
	 */
	protected boolean isTimeout(long beginTime, int timeout) {
		return System.currentTimeMillis() - beginTime > timeout;
	}

	@Override
	public void disconnect() throws IOException,
			CommunicateInterruptException {
		if (getSocket() != null && getSocket().isConnected()) {
			closeSocket();
		}
	}

	@Override
	public boolean isSimpleIO() {
		return false;
	}

	@Override
	public byte[] simpleSendAndReceive(SocketAddress localAddress, byte[] data)
			throws IOException, CommunicateTimeoutException,
			CommunicateInterruptException {
		return null;
	}

	/**
	 * The check before the lock lets abort do nothing when connect has never been called.
	 */
	@Override
	public void abort() {
		if (getSocket() == null) {
			// 没有发起连接
			return;
		}

		synchronized (this) {
			// Once disabled by a send, or after one abort already ran, further calls do nothing.
			if (!isAbortEnabled || isAbort) {
				return;
			}
			// Closing the socket makes a blocking connect or read fail, and the connect loop then
			// sees isAbort and throws CommunicateInterruptException.
			isAbort = true;
			// 尝试通过直接关闭Socket来中断产生的阻塞
			closeSocket();
		}
	}

	/**
	 * Called at the start of a send. It both reports an abort that was already requested and stops
	 * any later abort from closing the socket mid-exchange.
	 */
	protected void checkAbortedAndDisabledAbort()
			throws CommunicateInterruptException {
		synchronized (this) {
			// 禁止中断
			isAbortEnabled = false;

			if (isAbort) {
				throw new CommunicateInterruptException();
			}
		}
	}

	/**
	 * The close runs on a new thread, so the caller does not wait for it to finish.
	 */
	protected void closeSocket() {
		final Socket socket = getSocket();
		if (socket != null) {

			/**
			 * 在新线程中关闭，避免卡死在 connect 上面
			 */
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						socket.close();
						// The field is cleared only if no newer socket from initSocket has
						// replaced it in the meantime.
						if (getSocket() == socket) {
							setSocket(null);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}).start();

		}
	}

	/**
	 * Overriding createSocket is what lets a subclass, such as the SSL version, change the socket
	 * type used by connect.
	 */
	protected void initSocket() throws IOException {
		setSocket(createSocket());
	}

	protected Socket createSocket() throws IOException {
		return new Socket();
	}

	/**
	 * This version may resolve a host name. The SSL subclass accepts only dotted IPv4 strings.
	 */
	protected InetSocketAddress getInetSocketAddress(String Ip, int port)
			throws UnknownHostException {
		return new InetSocketAddress(Ip, port);
	}

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getIp2() {
		return ip2;
	}

	public void setIp2(String ip2) {
		this.ip2 = ip2;
	}

	public int getPort2() {
		return port2;
	}

	public void setPort2(int port2) {
		this.port2 = port2;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

}
