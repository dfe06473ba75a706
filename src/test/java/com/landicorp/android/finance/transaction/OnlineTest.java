/*
 * Runs sale and other transactions end to end against a local bank host under Robolectric and
 * checks what the host received and what the UI was told. Each test starts a transaction, fills
 * its amount step, hands the online step to a controller, then drains the main looper until the
 * finish listener sets a result. The Ui double records communication states, info messages and the
 * final communication result so that tests can assert on them. setUp gives each test its own host
 * and the app's settings, and tearDown closes the host and hangs up the shared Communication
 * instance so no link carries into the next test. Tests that change the port or timeout do so
 * through those same settings.
 */
package com.landicorp.android.finance.transaction;

import static com.landicorp.example.ExampleRun.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import bankhost.BankHost;
import com.landicorp.android.eptandapi.pboc.UnionPayPBOCTransaction;
import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.communicate.PacketFactory;
import com.landicorp.android.finance.transaction.communicate.SocketConnection;
import com.landicorp.android.finance.transaction.step.AbstractStep;
import com.landicorp.android.finance.transaction.step.ReversalHandler;
import com.landicorp.android.finance.transaction.util.SyncedSettings;
import com.landicorp.example.ExampleRun;
import com.landicorp.example.MainMenuActivity;
import com.landicorp.example.SaleController;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * EngineApp is the application, so tests can register parsed transactions under a name in
 * app.extra and run them like configured ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TransactionTest.EngineApp.class)
public class OnlineTest {
	TransactionTest.EngineApp app;
	Activity activity;
	BankHost host;
	SyncedSettings settings;
	/**
	 * JUnit builds a new test instance per test, so this double and its lists start empty in every
	 * test.
	 */
	Ui ui = new Ui();
	/**
	 * Stays null until the finish listener fires; run() polls it to know when the transaction has
	 * ended.
	 */
	String result;

	/**
	 * Collects every communication callback, in order, so tests can compare whole sequences such
	 * as the list of states.
	 */
	class Ui implements UIController {
		final List<Integer> states = new ArrayList<Integer>();
		final List<String> infos = new ArrayList<String>();
		/**
		 * Bound to the main looper, so posted work runs only when idle() drains it, in step with
		 * the test thread.
		 */
		final Handler handler = new Handler(Looper.getMainLooper());
		/**
		 * -1 marks that onCommunicationFinish has not been called yet.
		 */
		int communicationResult = -1;

		/**
		 * Finishes whatever step is current with the given result, using the test's activity.
		 */
		@Override
		public void finishStep(String r) {
			((AbstractStep) app.getCurrentTransaction().getCurrentStep()).finish(activity, r);
		}

		@Override
		public void runOnUi(Runnable r) {
			// Posts instead of running directly, so UI work waits for the next idle() the same way
			// the engine's own posts do.
			handler.post(r);
		}

		@Override
		public void onCommunicationStateChanged(int state) {
			states.add(state);
		}

		@Override
		public void showInfo(String msg) {
			infos.add(msg);
		}

		@Override
		public void onCommunicationFinish(int r, String msg) {
			communicationResult = r;
		}
	}

	@Before
	public void setUp() throws Exception {
		// The cast holds because @Config names EngineApp as the application.
		app = (TransactionTest.EngineApp) RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// The host is per test and closed in tearDown; badResponseMacIsAnError swaps it for
		// another one.
		host = ExampleRun.startHost(app);
		settings = app.getSettings();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
		// Communication is a singleton, so without this a link left open by one test would still
		// be open in the next.
		Communication.getInstance().hangUp();
	}

	/** Runs "sale" (or another transaction) to its online step, then the controller, to its end. */
	String run(String name, String amount, SimpleTransactionController controller, DefaultTransactionContext context) throws Exception {
		// Cleared so a result left over from an earlier run in the same test is not returned.
		result = null;
		app.executeTransaction(activity, app.createTransaction(name), context, new Transaction.OnTransactionFinishListener() {
			@Override
			public void onTransactionFinish(String finalResult) {
				result = finalResult;
			}
		});
		// Lets the transaction start and reach its first step, the amount entry.
		idle();
		// Saving the amount as the current step's field value and finishing that step with
		// "success" moves the transaction on to its online step.
		app.getTransactionContext().saveFieldValue(amount);
		((AbstractStep) app.getCurrentTransaction().getCurrentStep()).finish(activity, "success");
		idle();
		// From here the controller drives the exchange and reports through ui.
		controller.startOnlineTransaction(app, ui);
		// Polls for at most 500 rounds of 20 ms, about 10 s, draining the looper each round so
		// posted callbacks can set result; if nothing arrives, null is returned.
		for (int i = 0; i < 500 && result == null; i++) {
			Thread.sleep(20);
			idle();
		}
		return result;
	}

	String sale(String amount) throws Exception {
		// Each sale gets a fresh context, so no value from a previous sale is reused unless a test
		// passes its own context.
		return run("sale", amount, new SaleController(), app.createTransactionContext(activity, activity));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void saleIsSentWithAMacAndAnswered() throws Exception {
		assertEquals("success", sale("1000"));
		assertEquals(Communication.RESULT_SUCCESS, ui.communicationResult);
		assertEquals("[1, 2, 3, 4, 7]", ui.states.toString());
		assertTrue(ui.infos.contains("00 承兑或交易成功"));
		ISO8583Packet request = host.getRequests().get(0);
		// Field 0 holds the ISO 8583 message type, and field 4 the amount left-padded to 12
		// digits, so "1000" is sent as "000000001000"; field 64 carries the MAC.
		assertEquals("0200", request.getField(0));
		assertEquals("000000001000", request.getField(4));
		assertNotNull(request.getField(64));
		// The approved sale leaves one row in the "approved" table.
		assertEquals(1, app.getDatabaseManager().getTable("approved").readRecord(-1, 0).size());
		// The link stays open until a menu comes back to the front.
		assertEquals(1, host.getOpenLinks());
		// Resuming another menu activity is what makes the link close; the loop then waits up to
		// 50 rounds of 20 ms for the host to see it drop.
		Robolectric.buildActivity(MainMenuActivity.class).setup().pause().resume();
		for (int i = 0; i < 50 && host.getOpenLinks() > 0; i++)
			Thread.sleep(20);
		assertEquals(0, host.getOpenLinks());
	}

	@Test
	public void unansweredSaleKeepsItsReversalForTheNextOne() throws Exception {
		host.setAnswering(false);
		// With the host silent the receive times out, the sale ends with "error" and a reversal is
		// left pending.
		assertEquals("error", sale("2000"));
		assertEquals(Communication.RESULT_RECEIVE_TIMEOUT, ui.communicationResult);
		DefaultTransactionContext next = app.createTransactionContext(activity, activity);
		// A new context sees the pending reversal, so the next run sends it before its own sale.
		assertEquals("reversal", ReversalHandler.getLastTarget(next));
		host.setAnswering(true);
		assertEquals("success", run("sale", "3000", new SaleController(), next));
		// Request 0 is the unanswered sale, request 1 the reversal of that 2000 sale and request 2
		// the new 0200 sale; once the reversal is answered it is cleared.
		assertEquals("0400", host.getRequests().get(1).getField(0));
		assertEquals("000000002000", host.getRequests().get(1).getField(4));
		assertEquals("0200", host.getRequests().get(2).getField(0));
		assertNull(ReversalHandler.getLastTarget(next));
	}

	@Test
	public void failedReversalIsRetriedThenEndsWithError() throws Exception {
		host.setAnswering(false);
		sale("2000");
		// The host stays silent, so the pending reversal from the first sale is never answered.
		assertEquals("error", sale("3000"));
		// the unanswered sale, then three tries of its reversal; the second sale never goes out
		assertEquals(4, host.getRequests().size());
		// The last request is still a reversal, which shows the second sale gave up before its own
		// 0200.
		assertEquals("0400", host.getRequests().get(3).getField(0));
		assertEquals("3", settings.getValue("reversalTimes"));
	}

	@Test
	public void macTypeNoneSendsNoMac() throws Exception {
		// Global params turn off both the MAC and reversals; the steps are amount into field 4, a
		// fixed message type in field 0, then the online step.
		app.extra.put("plain", TransactionTest.parse("<global><param name=\"macType\" value=\"none\"/>"
				+ "<param name=\"reversalEnabled\" value=\"false\"/></global>"
				+ "<step id=\"a\" ui=\"Amount\" field=\"4\"/><make field=\"0\"><data value=\"0200\"/></make><step id=\"b\" ui=\"Online\"/>"));
		assertEquals("success", run("plain", "10", new SaleController(), app.createTransactionContext(activity, activity)));
		// With macType none, field 64 is absent from the request.
		assertNull(host.getRequests().get(0).getField(64));
		// A fixed numeric field longer than its length is a packet error, and nothing is sent.
		app.extra.put("long", TransactionTest.parse("<global><param name=\"macType\" value=\"none\"/>"
				+ "<param name=\"reversalEnabled\" value=\"false\"/></global>"
				+ "<step id=\"a\" ui=\"Amount\" field=\"4\"/><make field=\"0\"><data value=\"0200\"/></make>"
				+ "<make field=\"3\"><data value=\"0000001\"/></make><step id=\"b\" ui=\"Online\"/>"));
		assertEquals("error", run("long", "6000", new SaleController(), app.createTransactionContext(activity, activity)));
		assertEquals(Communication.RESULT_PACKET_ERROR, ui.communicationResult);
		// Only the "plain" request reached the host; the "long" one failed while its packet was
		// being built.
		assertEquals(1, host.getRequests().size());
	}

	@Test
	public void badResponseMacIsAnError() throws Exception {
		host.close();
		// The replacement host is built from the default "pos" packet config and other bytes, and
		// the test expects the MAC on its answers to fail the check.
		host = new BankHost(PacketFactory.getDefaultFactory().createPacket("pos").getConfig(), hex("8877665544332211"));
		// The sale has to be pointed at the new host's port or it would go to the closed one.
		settings.setValue("host.port", String.valueOf(host.getPort()));
		assertEquals("error", sale("1000"));
		assertEquals(Communication.RESULT_MAC_ERROR, ui.communicationResult);
	}

	@Test
	public void connectTimeoutAndAbortWhileConnecting() throws Exception {
		// Binding to port 0 takes a free port, and closing the socket again leaves a port that
		// nothing listens on.
		ServerSocket closed = new ServerSocket(0);
		// No backup host is set.
		settings.setValue("host.port", String.valueOf(closed.getLocalPort()));
		closed.close();
		assertEquals("error", sale("1000"));
		assertEquals(Communication.RESULT_CONNECT_TIMEOUT, ui.communicationResult);
		// With a 30 s timeout the transfer is still connecting when hangUp comes 300 ms later, so
		// it ends as interrupted and not as a timeout.
		settings.setValue("timeout", "30");
		// A one-element array lets the anonymous listener write the result; -1 means not yet
		// reported.
		final int[] finished = {-1};
		Communication.getInstance().setOnTransferResultListener(new Communication.OnTransferResultListener() {
			@Override
			public void onTransferFinish(int r, String msg) {
				finished[0] = r;
			}
		});
		Communication.getInstance().transfer(settings, new byte[]{1}, null);
		Thread.sleep(300);
		Communication.getInstance().hangUp();
		// Waits up to 100 rounds of 20 ms for the listener to report.
		for (int i = 0; i < 100 && finished[0] < 0; i++)
			Thread.sleep(20);
		assertEquals(Communication.RESULT_INTERRUPTED, finished[0]);
	}

	@Test
	public void aConnectionConnectsAgainAfterItsDisconnect() throws Exception {
		// Connects, disconnects, reconnects and sends ten times on fresh connections; the test
		// passes if none of these calls throws.
		for (int i = 0; i < 10; i++) {
			SocketConnection connection = new SocketConnection(settings);
			connection.connect(null);
			connection.disconnect();
			connection.connect(null);
			Thread.sleep(20);
			connection.send(new byte[]{1});
			connection.disconnect();
		}
	}

	/** The EMV controller: uploads the script first, retrying, then sends and hands the answer to the card. */
	class EmvController extends EMVTransactionController {
		/**
		 * Result codes of each script upload try, in order.
		 */
		final List<Integer> scriptResults = new ArrayList<Integer>();
		/**
		 * Holds what onlineDataProcess returned; -1 means the card was never asked.
		 */
		int cardResult = -1;

		@Override
		protected boolean hasEMVScript(com.landicorp.android.finance.app.FinanceApplication application) {
			// Returning true makes the controller take the script-upload path before the sale.
			return true;
		}

		@Override
		protected void handleScriptTransferResult(RetryHandler handler, UIController ui, int r, String msg, Transaction t,
				TransactionContext c, NextStepInvoker invoker) {
			scriptResults.add(r);
			// The first try goes to a silent host, so answering is switched on here to let the
			// retry succeed.
			host.setAnswering(true);
			// A nonzero result is retried while the handler has tries left; success or the last
			// failure moves on to the next step.
			if (r != 0 && handler.hasNextRetry())
				handler.retry();
			else
				invoker.invoke();
		}

		@Override
		protected void handleEMVTransferResult(UIController ui, int r, String msg, Transaction t, TransactionContext c,
				NextStepInvoker invoker) {
			// The value comes from the card set on EMVL2 in the test, which the test compares
			// against the value it gave the card.
			cardResult = onlineDataProcess((byte) 0, (byte) 0, "", new StringBuilder());
			invoker.invoke();
		}

		@Override
		protected void handleNormalTransferResult(UIController ui, int r, String msg, Transaction t, TransactionContext c,
				NextStepInvoker invoker) {
		}

		@Override
		protected void handleReversalTransferResult(UIController ui, int r, String msg, Transaction t, TransactionContext c,
				NextStepInvoker invoker) {
		}

		@Override
		protected void onRecordSaveFail(String name, TransactionContext c) {
		}
	}

	@Test
	public void emvOnlineUploadsTheScriptThenLetsTheCardProcessTheAnswer() throws Exception {
		// The "script" transaction builds the upload message: field 0 "0620" and field 11 a fixed
		// trace number.
		app.extra.put("script", TransactionTest.parse("<make field=\"0\"><data value=\"0620\"/></make>"
				+ "<make field=\"11\"><data value=\"000099\"/></make>"));
		EMVL2.Card card = new EMVL2.Card();
		card.onlineResult = 143;
		EMVL2.setCard(card);
		DefaultTransactionContext context = app.createTransactionContext(activity, activity);
		context.setPBOCTransaction(new UnionPayPBOCTransaction());
		context.setValue("isInEmvProcess", "true");
		EmvController controller = new EmvController();
		controller.setScriptUploadTransName("script");
		// Silent at first, so the first upload fails; handleScriptTransferResult turns answering
		// back on.
		host.setAnswering(false);
		assertEquals("success", run("sale", "500", controller, context));
		// A failure code and then 0: one failed upload and one successful retry.
		assertEquals("[2, 0]", controller.scriptResults.toString());
		// Request 0 is the unanswered first upload, request 1 the retried upload and request 2 the
		// sale.
		assertEquals("0620", host.getRequests().get(1).getField(0));
		assertEquals("0200", host.getRequests().get(2).getField(0));
		assertEquals(143, controller.cardResult);
	}
}
