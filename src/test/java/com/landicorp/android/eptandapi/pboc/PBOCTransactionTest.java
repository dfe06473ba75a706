/*
 * Drives UnionPayPBOCTransaction against a scripted EMVL2.Card under Robolectric. Each test sets
 * up the fake card and starts a flow. The Recorder handler answers every callback at once and
 * appends a line to events, and waitFor polls until the expected line appears. setUp reloads the
 * AID and public key parameters, builds a fresh card and transaction, and is called again inside
 * tests to reset state between flows.
 */
package com.landicorp.android.eptandapi.pboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.utils.BytesUtil;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PBOCTransactionTest {
	static final String DEBIT = "A000000333010101";
	static final String CREDIT = "A000000333010102";
	/**
	 * A CopyOnWriteArrayList, so callbacks may append from the flow's thread while the test thread
	 * reads the list.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();
	EMVL2.Card card;
	UnionPayPBOCTransaction pboc;

	/** Answers every request of the flow and writes down what it was asked. */
	class Recorder implements PBOCTransaction.PBOCTransactionHandler {
		@Override
		public void onPBOCTransactionFinish(int code, String msg) {
			events.add("finish " + code);
		}

		@Override
		public void onActionAnalysisResult(int action, String field55) {
			events.add("action " + action);
		}

		@Override
		public void onSelectApplication(List<CandidateAppInfo> apps, PBOCTransaction.ApplicationSelectionHandler h) {
			events.add("select " + apps.size());
			// Picks the second listed application; theHandlerChoosesAmongSeveralApplications shows
			// that this selects CREDIT, the second one added.
			h.select(2);
		}

		@Override
		public void requireAmount(PBOCTransaction.AmountInputHandler h) {
			events.add("amount");
			// The amount is set before finish is called, so the flow continues with 1000 as its
			// amount.
			pboc.setTransAmount(1000);
			h.finish();
		}

		@Override
		public void confirmCardInfo(String pan, String cardSn, String expiredDate, PBOCTransaction.CardInfoConfirmHandler h) {
			events.add("card " + pan + " " + expiredDate);
			h.confirm();
		}

		@Override
		public void cardHolderValidateOnlinePin(PBOCTransaction.PinConfirmHandler h) {
			events.add("online pin");
			// A null PIN block is passed, and the flow still goes on to the next verification, as
			// the expected event list shows.
			h.confirm(null);
		}

		@Override
		public void cardHolderValidateOfflinePin(byte flag, PBOCTransaction.PinConfirmHandler h) {
			events.add("offline pin");
			h.confirm(new byte[]{0x12, 0x34});
		}

		@Override
		public void confirmCertInfo(String certType, String certNo, PBOCTransaction.CertInfoConfirmHandler h) {
			events.add("id " + certNo);
			h.confirm();
		}
	}

	/**
	 * Builds a candidate application from its AID hex, with fixed label bytes.
	 */
	static CandidateAppInfo app(String aid) {
		return new CandidateAppInfo(BytesUtil.hexString2Bytes(aid), "PBOC".getBytes(), "UnionPay".getBytes());
	}

	@Before
	public void setUp() throws Exception {
		// The parameter files are read by a relative path, so the tests must run with the project
		// directory as the working directory.
		AidParameterManager.getInstance().load(new FileInputStream("example/assets/emv/aid.txt"));
		PublicKeyParameterManager.getInstance().load(new FileInputStream("example/assets/emv/capk.txt"));
		events.clear();
		card = new EMVL2.Card();
		card.apps.add(app(DEBIT));
		card.pan = "8022021234567890123";
		card.cardSn = "01";
		card.expiredDate = "2812";
		// The kernel's data objects are all read with the same hidden tag; the card answers track 2.
		card.data.put("", BytesUtil.hexString2Bytes(card.pan + "D28121011234"));
		// Installs the fake card that answers the EMVL2 calls made by the transaction.
		EMVL2.setCard(card);
		pboc = new UnionPayPBOCTransaction();
		pboc.setProcCode("00");
		pboc.setTransactionHandler(new Recorder());
	}

	void waitFor(String event) throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, about five seconds in all. It idles the main
		// looper each time so callbacks posted to it run. The match is a substring search over the
		// list's text.
		for (int i = 0; i < 500 && !String.valueOf(events).contains(event); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(events + " lacks " + event, String.valueOf(events).contains(event));
	}

	@Test
	public void contactFlowReachesActionAnalysis() throws Exception {
		// Three CVM results give three verification events, in order: online pin, offline pin,
		// then the certificate check.
		card.cvmResults.add(1);
		card.cvmResults.add(2);
		card.cvmResults.add(5);
		card.data.put("9F61", "110105198001010011".getBytes());
		card.data.put("9F62", new byte[]{0});
		pboc.start(0);
		waitFor("action 0");
		// No amount was set in advance, so requireAmount comes first. The card event shows the pan
		// and expiry date from setUp.
		assertEquals("[amount, card 8022021234567890123 2812, online pin, offline pin, id 110105198001010011, action 0]", events.toString());
		assertEquals("128", pboc.getTransData("CAP_INDEX"));
		assertEquals(DEBIT, BytesUtil.bytes2HexString(pboc.getCandidateAppInfo().getAID()));
	}

	@Test
	public void theHandlerChoosesAmongSeveralApplications() throws Exception {
		card.apps.add(app(CREDIT));
		card.actionResult = 1;
		// Setting the amount up front keeps requireAmount out of the events, so selection is the
		// first event.
		pboc.setTransAmount(1000);
		pboc.start(0);
		waitFor("action 1");
		assertEquals("select 2", events.get(0));
		assertEquals(CREDIT, BytesUtil.bytes2HexString(pboc.getCandidateAppInfo().getAID()));
	}

	@Test
	public void electronicPurseListedFirstIsLeftOut() throws Exception {
		String ep = "D1560000014544";
		// Replaces the AID parameters with two entries: the purse AID with its own capability
		// value, and DEBIT.
		AidParameterManager.getInstance().load(new ByteArrayInputStream(("aid=" + ep + " tmCap=00\naid=" + DEBIT + " tmCap=E0F8C8 ecLimt=100000")
				.getBytes(StandardCharsets.UTF_8)));
		// The card lists an application whose AID starts with the purse AID ahead of DEBIT, and
		// DEBIT still ends up chosen.
		card.apps.add(0, app("D15600000145442F4550000000000000"));
		pboc.setTransAmount(1000);
		pboc.start(0);
		waitFor("action 0");
		assertEquals(DEBIT, BytesUtil.bytes2HexString(pboc.getCandidateAppInfo().getAID()));
	}

	@Test
	public void errorCodesOfTheContactFlow() throws Exception {
		card.apps.clear();
		pboc.start(0);
		// An empty application list ends the flow with this finish code.
		waitFor("finish 63745");
		// setUp is run again to get a new card and transaction before the second case.
		setUp();
		// Only the pan differs from the setUp card here, and the flow finishes with another code.
		card.pan = "6222021234567890123";
		pboc.setTransAmount(1000);
		pboc.start(0);
		waitFor("finish 63753");
	}

	@Test
	public void abortStopsTheFlow() throws Exception {
		pboc.setTransactionHandler(new Recorder() {
			@Override
			public void requireAmount(PBOCTransaction.AmountInputHandler h) {
				events.add("amount");
			}
		});
		pboc.start(0);
		waitFor("amount");
		// After abort returns true, waiting and idling the looper shows no further events, not
		// even a finish.
		assertTrue(pboc.abort());
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[amount]", events.toString());
	}

	@Test
	public void ecBalanceIsRead() {
		card.ecBalance = "000000012345";
		// readECBalance runs synchronously, and the balance comes back without leading zeros:
		// 000000012345 gives 12345.
		assertTrue(pboc.readECBalance());
		assertEquals("12345", pboc.getTransData("BALANCE"));
	}

	@Test
	public void backgroundQpbocReportsTheKernelOutcome() throws Exception {
		// Each kernel action value given to the fake card leads to its own finish code; setUp
		// resets the card between the three cases.
		card.qpbocAction = 99;
		card.qpbocResult.pan = card.pan;
		card.qpbocResult.track2 = card.pan + "D2812101";
		card.qpbocResult.candidateAppInfo = app(DEBIT);
		pboc.setTransAmount(1000);
		pboc.startQPBOCSaleInBackground();
		waitFor("finish 64261");
		setUp();
		// The card bin registered here is the first six digits of the setUp pan.
		CardBinManager.getInstance().addCardBin("802202");
		card.qpbocAction = 96;
		card.qpbocResult.pan = card.pan;
		card.qpbocResult.track2 = card.pan + "D2812101";
		card.qpbocResult.candidateAppInfo = app(DEBIT);
		pboc.startQPBOCSaleInBackground();
		waitFor("finish 63758");
		setUp();
		card.qpbocAction = 65284;
		pboc.startQPBOCSaleInBackground();
		waitFor("finish 63757");
	}

	@Test
	public void qpbocThroughTheWorkThread() throws Exception {
		// Action values given through procOptionResult and a PDOL lead to the same finish code
		// 64261 through startQPBOCSale as the background test gets for action 99.
		card.pdol = BytesUtil.hexString2Bytes("9F6604");
		card.procOptionResult = 99;
		pboc.setTransAmount(1000);
		pboc.startQPBOCSale();
		waitFor("finish 64261");
		setUp();
		card.pdol = BytesUtil.hexString2Bytes("9F6604");
		card.procOptionResult = 96;
		// Without the hidden tag's answer the balance cannot be read.
		card.data.clear();
		pboc.startQPBOCQuery();
		waitFor("finish 64259");
	}
}
