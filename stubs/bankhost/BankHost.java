// Stand-in for the bank host: a small ISO 8583 host on loopback. Each frame (2-byte big-endian
// length, then the body) is unpacked with the project's packet config; a request with a MAC is
// checked with the MAC key the terminal's pinpad holds (TDES CBC-MAC over all but the last 8 bytes,
// zero padded). The answer is built by rules: message type + 10, the request's fields echoed
// (not its PIN or MAC), response code 39 "00", or "A0" for a bad MAC, and its own MAC when the
// request had one. setAnswering(false) makes it read requests and not answer.
package bankhost;

import com.landicorp.android.finance.packet.PacketConfig;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BankHost {
	private final PacketConfig config;
	private final byte[] macKey;
	private final ServerSocket server;
	private final List<ISO8583Packet> requests = new CopyOnWriteArrayList<ISO8583Packet>();
	private final List<byte[]> answers = new CopyOnWriteArrayList<byte[]>();
	private final AtomicInteger openLinks = new AtomicInteger();
	private volatile boolean answering = true;

	public BankHost(PacketConfig config, byte[] macKey) throws IOException {
		this.config = config;
		this.macKey = macKey;
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread("BankHost") {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						serve(server.accept());
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void setAnswering(boolean answering) {
		this.answering = answering;
	}

	/** The requests received, in order. */
	public List<ISO8583Packet> getRequests() {
		return requests;
	}

	/** The answers sent, in order. */
	public List<byte[]> getAnswers() {
		return answers;
	}

	/** The terminal links open now. */
	public int getOpenLinks() {
		return openLinks.get();
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve(final Socket socket) {
		Thread t = new Thread("BankHost-connection") {
			@Override
			public void run() {
				openLinks.incrementAndGet();
				try (Socket s = socket) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					OutputStream out = s.getOutputStream();
					while (true) {
						byte[] body = new byte[in.readUnsignedShort()];
						in.readFully(body);
						byte[] answer = answer(body);
						if (answer == null)
							continue;
						out.write(new byte[]{(byte) (answer.length >> 8), (byte) answer.length});
						out.write(answer);
						out.flush();
					}
				} catch (IOException e) {
					// the terminal closed the link
				}
				openLinks.decrementAndGet();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	byte[] answer(byte[] body) {
		ISO8583Packet request = new ISO8583Packet(config);
		request.fromBinary(body);
		requests.add(request);
		if (!answering)
			return null;
		boolean hasMac = request.getField(64) != null;
		boolean macOk = !hasMac || Arrays.equals(mac(body), Arrays.copyOfRange(body, body.length - 8, body.length));
		ISO8583Packet response = new ISO8583Packet(config);
		for (int id : request.getFields().keySet()) {
			if (id != 52 && id != 53 && id != 64)
				response.setField(id, request.getField(id));
		}
		response.setField(0, String.format("%04d", Integer.parseInt(request.getField(0)) + 10));
		response.setField(39, macOk ? "00" : "A0");
		if (hasMac)
			response.setField(64, "0000000000000000");
		byte[] data = response.toBinary();
		if (hasMac)
			System.arraycopy(mac(data), 0, data, data.length - 8, 8);
		answers.add(data);
		return data;
	}

	private byte[] mac(byte[] data) {
		byte[] padded = new byte[(data.length - 8 + 7) / 8 * 8];
		System.arraycopy(data, 0, padded, 0, data.length - 8);
		byte[] key = new byte[24];
		for (int i = 0; i < 24; i++)
			key[i] = macKey[i < 16 ? i % macKey.length : i - 16];
		try {
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
			byte[] result = cipher.doFinal(padded);
			return Arrays.copyOfRange(result, result.length - 8, result.length);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
