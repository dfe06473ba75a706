/*
 * Exercises device helpers against Robolectric shadows and stub readers: CardOutWaiter polling for
 * card removal, the Wifi and Wireless singletons reporting link state, Wireless editing APN rows
 * through a fake telephony content provider, and the certificate and fixed-length reads of
 * SSLSocketConnection. Callbacks are not delivered on the test's own call, so events is a
 * CopyOnWriteArrayList and tests sleep, or poll with waitFor, before asserting. Carriers keeps its
 * rows in static fields so the test can seed and inspect them around the provider instance
 * Robolectric creates.
 */
package com.landicorp.android.finance.transaction.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.finance.transaction.util.CardOutWaiter;
import com.landicorp.android.finance.transaction.util.SyncedSettings;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	/**
	 * Written by waiter and listener callbacks and read by the test thread.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();

	class Waiter extends CardOutWaiter {
		@Override
		protected void onFirstCheck(boolean isExists) {
			// Logged once per wait, with whether a card was present at the first check.
			events.add("first " + isExists);
		}

		@Override
		protected void onCardOut() {
			events.add("out");
		}
	}

	@Test
	public void cardOutIsReportedForBothReaders() throws Exception {
		Waiter waiter = new Waiter();
		// A 10 ms poll keeps the sleeps below short.
		waiter.setQueryInterval(10);
		InsertCardReader.getInstance().setCardPresent(true);
		// With a timeout of 0 the wait goes on until the card is removed; the sleep gives the
		// first check time to run before removal.
		waiter.waitInsertCardOut(0);
		Thread.sleep(50);
		InsertCardReader.getInstance().setCardPresent(false);
		Thread.sleep(100);
		RFCardReader.getInstance().setCardPresent(true);
		waiter.waitRFCardOut(0);
		Thread.sleep(50);
		RFCardReader.getInstance().setCardPresent(false);
		Thread.sleep(100);
		assertEquals("[first true, out, first true, out]", events.toString());
		assertTrue(waiter.getQueryTimes() > 0);
		// No card is present now, so only "first false" is logged, at index 4 after the four
		// earlier events.
		waiter.waitRFCardOut(0);
		assertEquals("first false", events.get(4));
	}

	@Test
	public void cardWaitEndsOnTimeoutAndOnAbort() throws Exception {
		Waiter waiter = new Waiter();
		waiter.setQueryInterval(10);
		InsertCardReader.getInstance().setCardPresent(true);
		// With a 50 ms timeout and the card left in for 200 ms, the wait ends without "out".
		waiter.waitInsertCardOut(50);
		Thread.sleep(200);
		RFCardReader.getInstance().setCardPresent(true);
		waiter.waitRFCardOut(0);
		// After abort, removing the RF card reports nothing, so only the two first checks remain.
		waiter.abort();
		InsertCardReader.getInstance().setCardPresent(false);
		RFCardReader.getInstance().setCardPresent(false);
		Thread.sleep(50);
		assertEquals("[first true, first true]", events.toString());
	}

	@Test
	public void wifiReportsItsStateAndAddress() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
		// Both the connection info and the DHCP info are set before init, so the address the test
		// reads back is already in place.
		shadowOf(manager).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0501A8C0;
		shadowOf(manager).setDhcpInfo(dhcp);
		manager.setWifiEnabled(true);
		Wifi wifi = Wifi.getInstance();
		wifi.init(context);
		assertEquals("192.168.1.5", wifi.getAddress().getHostAddress());
		wifi.listenState(new CommunicationDevice.OnStateChangeListener() {
			@Override
			public void onStateChanged(int state) {
				events.add("state " + state);
			}
		});
		// Listening reports a state at once; turning Wi-Fi off then reports another.
		waitFor("state 0");
		manager.setWifiEnabled(false);
		waitFor("state 2");
		wifi.stopListen();
	}

	void waitFor(String event) throws InterruptedException {
		// Polls up to 250 rounds of 20 ms, draining the main looper each round, since state
		// changes arrive through it.
		for (int i = 0; i < 250 && !events.contains(event); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(events + " lacks " + event, events.contains(event));
	}

	/** The telephony APN table: rows in carriers, the preferred one in carriers/preferapn. */
	public static class Carriers extends ContentProvider {
		static final String[] COLUMNS = {"_id", "name", "apn", "numeric", "user", "password"};
		static final List<Object[]> rows = new ArrayList<Object[]>();
		/**
		 * The _id of the preferred row, as served by the carriers/preferapn URI.
		 */
		static int preferred;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(COLUMNS);
			for (Object[] row : rows) {
				// The preferapn path matches only the preferred _id; otherwise a null selection
				// matches every row, "_id=N" matches with spaces ignored, and "name = '...'" must
				// match exactly.
				boolean match = uri.getPath().endsWith("preferapn") ? row[0].equals(preferred)
						: selection == null || selection.replace(" ", "").equals("_id=" + row[0])
						|| selection.equals("name = '" + row[1] + "'");
				if (match)
					cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// _id is the list size plus one, so the first insert after the single seeded row gets
			// id 2.
			rows.add(new Object[]{rows.size() + 1, values.getAsString("name"), values.getAsString("apn"),
					values.getAsString("numeric"), values.getAsString("user"), values.getAsString("password")});
			return uri;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			if (uri.getPath().endsWith("preferapn")) {
				// Writing apn_id to preferapn changes which row is preferred.
				preferred = values.getAsInteger("apn_id");
				return 1;
			}
			int n = 0;
			for (Object[] row : rows) {
				if (selection.equals("_id=" + row[0])) {
					// Columns from index 2 onward can change; _id and name are never updated.
					for (int i = 2; i < COLUMNS.length; i++) {
						if (values.containsKey(COLUMNS[i]))
							row[i] = values.getAsString(COLUMNS[i]);
					}
					n++;
				}
			}
			return n;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Test
	public void mobileDataSetsApnAndAuthAndReportsItsState() {
		Carriers.rows.clear();
		Carriers.rows.add(new Object[]{1, "carrier", "cmwap", "46000", "", ""});
		Carriers.preferred = 1;
		Robolectric.setupContentProvider(Carriers.class, "telephony");
		Context context = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator("46000");
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		Wireless wireless = Wireless.getInstance();
		wireless.init(context);
		// Setting the APN inserts row 2 with the APN in upper case and the app's package name as
		// its name, then makes it preferred.
		assertTrue(wireless.setApn("cmnet"));
		assertEquals(2, Carriers.preferred);
		assertEquals("CMNET", Carriers.rows.get(1)[2]);
		assertEquals(context.getPackageName(), Carriers.rows.get(1)[1]);
		// The user is written into row 2, the row that setApn created.
		assertTrue(wireless.setAuthInfo("user", "secret"));
		assertEquals("user", Carriers.rows.get(1)[4]);
		wireless.listenState(new CommunicationDevice.OnStateChangeListener() {
			@Override
			public void onStateChanged(int state) {
				events.add("state " + state);
			}
		});
		// The four data states are fed to the listener Wireless registered, and each is reported
		// as a separate state.
		PhoneStateListener listener = shadowOf(tm).getListener();
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTING);
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED);
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_SUSPENDED);
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTING);
		assertEquals("[state 1, state 2, state 3, state 4]", events.toString());
		wireless.restore();
		// restore makes the original row 1 preferred again.
		assertEquals(1, Carriers.preferred);
		shadowOf(tm).setSimOperator("");
		// With no SIM operator, setApn gives false.
		assertTrue(!wireless.setApn("other"));
	}

	@Test
	public void trustStoreFromACaFileAndTlsStoppedByTheHiddenAlgorithm() throws Exception {
		String ca = new File(getClass().getResource("/ca.pem").toURI()).getPath();
		CertInfo certInfo = new CertInfo(ca, null, null, null);
		// Installing from the CA file yields a store holding a "FinanceCA" entry; a missing file
		// yields null.
		assertNotNull(new TrustCertInstall(certInfo).install().getCertificate("FinanceCA"));
		assertNull(new TrustCertInstall(new CertInfo("/no/such/file", null, null, null)).install());
		File file = File.createTempFile("settings", ".properties");
		SyncedSettings settings = new SyncedSettings(file);
		settings.setValue("host.ip", "127.0.0.1");
		settings.setValue("host.port", "1");
		settings.setValue("timeout", "1");
		try {
			// connect is expected to throw an IOException with the message asserted below.
			new SSLSocketConnection(settings, certInfo).connect(null);
			fail();
		} catch (IOException e) {
			assertEquals("公钥证书加载失败", e.getMessage());
		}
		// A read that gives more than the rest of a field leaves the extra bytes in the stream.
		InputStream in = new ByteArrayInputStream(new byte[]{0, 3, 'a', 'b', 'c'}) {
			boolean first = true;

			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// The first read returns only one byte, so the two-byte field needs more than one
				// read; later reads return as much as was asked for.
				int n = super.read(b, off, first ? 1 : len);
				first = false;
				return n;
			}
		};
		SSLSocketConnection connection = new SSLSocketConnection(settings, certInfo);
		assertEquals("[0, 3]", Arrays.toString(connection.readFixLenData(2, in, 1000)));
		// The bytes after the two-byte field are still in the stream for the next read.
		assertEquals("abc", new String(connection.readFixLenData(3, in, 1000)));
	}
}
