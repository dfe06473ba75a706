/*
 * Drives three sales end to end on the JVM. It starts the bank host on loopback, points the app at
 * it with a 2 s timeout, loads keys into the pinpad, and then clicks through the menu, the amount
 * screen and the online screen for each sale. Between sales it toggles whether the host answers,
 * so the second sale leaves a reversal pending and the third sends it first. Every click and
 * activity start is followed by idle(), which runs the tasks queued on the main looper. At the end
 * it prints the requests, the answers and the rows of the "approved" table.
 */
package com.landicorp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import bankhost.BankHost;
import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.step.ReversalHandler;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.communicate.PacketFactory;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.util.SyncedSettings;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app under Robolectric against the bank host stand-in on loopback: a sale that
 * is approved, a sale the host does not answer, and the next sale, which sends the reversal first.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	static final byte[] MAIN_KEY = hex("0123456789ABCDEFFEDCBA9876543210");
	/**
	 * The host gets this key in the clear, while the pinpad gets it encrypted under MAIN_KEY, so
	 * both sides work with the same MAC key.
	 */
	static final byte[] MAC_KEY = hex("1122334455667788");

	@Test
	public void run() throws Exception {
		FinanceApplication app = (FinanceApplication) RuntimeEnvironment.getApplication();
		BankHost host = startHost(app);
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

		System.out.println("== sale 1000, the host answers");
		sale(menu, "1000");
		System.out.println("== sale 2000, the host does not answer");
		// With no answer, the 2 s timeout set in startHost ends the second sale, and its reversal
		// data is kept for the third.
		host.setAnswering(false);
		sale(menu, "2000");
		System.out.println("== sale 3000, the reversal goes first");
		host.setAnswering(true);
		sale(menu, "3000");
		for (ISO8583Packet request : host.getRequests())
			System.out.println("host received " + request.getField(0) + " trace " + request.getField(11) + " amount "
					+ request.getField(4) + ": " + BytesUtil.bytes2HexString(request.toBinary()));
		for (byte[] answer : host.getAnswers())
			System.out.println("host answered " + BytesUtil.bytes2HexString(answer));
		for (DBRecord record : app.getDatabaseManager().getTable("approved").readRecord(-1, 0))
			System.out.println("approved record: trace " + record.get("trace") + " amount " + record.get("amount"));
		host.close();
	}

	/**
	 * Starts the bank host stand-in, points the app's settings at it (2 s timeout) and loads the
	 * pinpad's main key and the MAC key the host checks with.
	 */
	public static BankHost startHost(FinanceApplication app) throws Exception {
		BankHost host = new BankHost(PacketFactory.getDefaultFactory().createPacket("pos").getConfig(), MAC_KEY);
		SyncedSettings settings = app.getSettings();
		settings.setValue("host.ip", "127.0.0.1");
		settings.setValue("host.port", String.valueOf(host.getPort()));
		settings.setValue("timeout", "2");
		Pinpad pinpad = new Pinpad(0, "IPP");
		pinpad.open();
		pinpad.loadMainKey(1, MAIN_KEY);
		pinpad.loadWorkKey(1, Pinpad.KEYTYPE_MAC_KEY, Pinpad.KEYOFFSET_MACKEY, encrypt(MAIN_KEY, MAC_KEY));
		pinpad.close();
		return host;
	}

	private static void sale(MainMenuActivity menu, String amount) throws Exception {
		FinanceApplication app = (FinanceApplication) menu.getApplication();
		// Child 0 of the content view is the ViewPager that MainMenuActivity set, and its child 0
		// is the Sale button, so this click runs the "sale" transaction.
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) ((android.view.ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		((android.widget.Button) pager.getChildAt(0)).performClick();
		idle();
		// Taken now because the application clears its context when the transaction finishes, and
		// the final print reads from this reference.
		TransactionContext context = app.getTransactionContext();
		AmountActivity amountScreen = (AmountActivity) start(menu);
		System.out.println("screen AmountActivity: amount " + amount);
		amountScreen.amount.setText(amount);
		amountScreen.ok.performClick();
		idle();
		// If there is no current transaction right after OK, the transaction ended without
		// starting the online screen.
		if (app.getCurrentTransaction() == null) {
			System.out.println("transaction finished at once");
			return;
		}
		System.out.println("screen OnlineActivity");
		// OnlineActivity was started by the amount screen, so its intent is read from that
		// activity; building it runs onCreate, which starts the communication.
		start(amountScreen);
		// Polls for up to 10 s. Every 20 ms it runs queued main-looper work, which lets posts from
		// the communication side and the finish listener run. The loop stops once the listener has
		// cleared the current transaction.
		long end = System.currentTimeMillis() + 10000;
		while (app.getCurrentTransaction() != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
		System.out.println("finished: response code " + context.getFieldValue("39") + ", error " + context.getValue("error")
				+ ", reversal pending " + (ReversalHandler.getLastTarget(context) != null));
	}

	private static Activity start(Activity from) {
		// Takes the latest intent that activity started and builds the named class with setup(),
		// which takes it through create, start and resume.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** TDES ECB of data under key, as the host's key system gives a key to the terminal. */
	public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
		byte[] k = new byte[24];
		// Builds a 24-byte DESede key. Bytes 0-15 repeat key cyclically and bytes 16-23 are
		// key[0..7], so a 16-byte key K1K2 becomes K1K2K1 and an 8-byte key K becomes KKK. With
		// NoPadding, data must be a multiple of 8 bytes long.
		for (int i = 0; i < 24; i++)
			k[i] = key[i < 16 ? i % key.length : i - 16];
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return cipher.doFinal(data);
	}

	public static byte[] hex(String s) {
		// Reads two hex digits per byte, e.g. "0A1B" gives {0x0A, 0x1B}; an odd last digit is
		// dropped.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}
}
