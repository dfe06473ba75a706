// Stand-in for the terminal vendor's EMV level-2 kernel. It answers from a simulated card that a
// test or the example puts in with setCard (stand-in only): the applications the card offers are
// matched against the terminal's AID list, the card's data objects are read by tag, and each
// kernel step returns the code the card is set up to give.
package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.emv.data.AppInitData;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.GMPublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EMVL2 {
	/** Stand-in only: the card in the reader and what each kernel step answers for it. */
	public static class Card {
		public List<CandidateAppInfo> apps = new ArrayList<CandidateAppInfo>();
		public Map<String, byte[]> data = new HashMap<String, byte[]>();
		public String pan = "", cardSn = "", expiredDate = "";
		public byte[] pdol;
		public int odaResult, procOptionResult, actionResult, onlineResult;
		/** The answers of cardHolderValidate, in order; 0 ends the verification. */
		public LinkedList<Integer> cvmResults = new LinkedList<Integer>();
		public String ecBalance = "000000000000";
		public TransData transData = new TransData();
		/** qPBOC: the action given to onFinish (96..99), or a failure code for onAppSelectFail. */
		public int qpbocAction = 98;
		public QPBOCResultData qpbocResult = new QPBOCResultData();
	}

	private static final EMVL2 INSTANCE = new EMVL2();
	private static volatile Card card;
	private final List<byte[]> terminalAids = new ArrayList<byte[]>();
	private volatile Thread qpbocThread;

	public static EMVL2 getInstance() {
		return INSTANCE;
	}

	public static void setCard(Card c) {
		card = c;
	}

	public interface BlackEventHandler {
	}

	public static class ProcessRestrict {
	}

	public static class RiskResult {
	}

	public interface QPBOCProcessListener {
		void onCrash();
		void onTransactionInitFail(int ret, RFCpuCardDriver driver);
		void onOfflineAuthFail(int ret, RFCpuCardDriver driver);
		void onCardPassFail(int ret, RFCpuCardDriver driver);
		void onAppStartFail(int ret, RFCpuCardDriver driver);
		void onAppSelectFail(int ret, RFCpuCardDriver driver);
		void onAppDataReadFail(int ret, RFCpuCardDriver driver);
		void onActivateFail(int ret, RFCpuCardDriver driver);
		void onFinish(int action, QPBOCResultData resultData);
	}

	public static class QPBOCResultData {
		public String balance = "", pan = "", track2 = "", expiredDate = "", cardSn = "", currency = "", secondCurrency = "";
		public int appIndex;
		public CandidateAppInfo candidateAppInfo;
		public Date dateTime = new Date();

		public String getBalance() { return balance; }
		public int getAppIndex() { return appIndex; }
		public CandidateAppInfo getCandidateAppInfo() { return candidateAppInfo; }
		public String getPan() { return pan; }
		public String getTrack2() { return track2; }
		public String getExpiredDate() { return expiredDate; }
		public Date getDateTime() { return dateTime; }
		public String getCardSn() { return cardSn; }
		public String getCurrency() { return currency; }
		public String getSecondCurrency() { return secondCurrency; }
	}

	public static class QPBOCData {
		public final List<AppParam> appParams = new ArrayList<AppParam>();
		public final List<PublicKeyInfo> keys = new ArrayList<PublicKeyInfo>();
		public int amount;

		public static class AppParam {
			public byte[] aid;

			public void setAid(byte[] v) { aid = v; }
			public void setPartSelect(byte v) { }
			public void setDdol(byte[] v) { }
			public void setAppVerNo(byte[] v) { }
			public void setPercent(byte v) { }
			public void setLmt(int v) { }
			public void setMaxPercent(byte v) { }
			public void setTac_Default(byte[] v) { }
			public void setTac_Denial(byte[] v) { }
			public void setTac_Online(byte[] v) { }
			public void setTdol(byte[] v) { }
			public void setTmType(byte v) { }
			public void setRfLimt(int v) { }
			public void setRfCVMLimt(int v) { }
			public void setRfFloorLmt(int v) { }
			public void setFloorLmt(int v) { }
			public void setEcflag(byte v) { }
			public void setEcLimt(int v) { }
			public void setTmCap(byte v) { }
			public void setTmCapAd(byte[] v) { }
			public void setForceOnline(boolean v) { }
			public void setFlagFor9F66(byte[] v) { }
		}

		public void setAmount(int v) { amount = v; }
		public void setKernKind(int v) { }
		public void setLogMode(int v) { }
		public void setTerminalFixData(byte[] v) { }
		public void setDeviceName(String v) { }
		public void addAppParam(AppParam v) { appParams.add(v); }
		public void setMerchantId(String v) { }
		public void setMerchantName(String v) { }
		public void setTerminalId(String v) { }
		public void setProcCode(int v) { }
		public void setTerminalTransactionCategoryCode(int v) { }
		public void setRiskManageCheckFlag(int v) { }
		public void setSupportEC(boolean v) { }
		public void setSupportGM(boolean v) { }
		public void addKeyInfo(PublicKeyInfo v) { keys.add(v); }
		public void addPublicKeyGM(GMPublicKeyInfo v) { }
		public void setTerminalCap(byte[] v) { }
	}

	// ---- terminal set-up ----
	public void delAllTerminalAIDList() {
		terminalAids.clear();
	}

	/**
	 * partSelect is ignored, and any terminal AID that prefixes a card AID matches in
	 * startAppSelection, whereas an EMV kernel allows a prefix match only when partial selection
	 * is set for that AID.
	 */
	public void setAidListItem(byte[] aid, byte partSelect) {
		terminalAids.add(aid);
	}

	public int initTerminalFixData(byte[] data) {
		return 0;
	}

	public void setKernKind(int kind) {
	}

	public void setBlackEventHandler(BlackEventHandler handler) {
	}

	public void setDebugShow(int level) {
	}

	public void setKernelOption(int option, int value) {
	}

	/**
	 * The TLV is dropped and 0 returned; getAppData here reads only card.data.
	 */
	public int setData(byte[] tlv) {
		return 0;
	}

	public void delAllCAPKey() {
	}

	/**
	 * The key is dropped and 0 returned, where the kernel keeps CA keys for offline data
	 * authentication; offlineDataAuth here gives card.odaResult whatever keys were set.
	 */
	public int setCAPKey(PublicKeyInfo key) {
		return 0;
	}

	public int setCAPKeyGM(GMPublicKeyInfo key) {
		return 0;
	}

	public String getKernelLog() {
		return "";
	}

	public void getEMVDeviceSn(StringBuffer sn) {
		// Always appends the fixed serial 00000001, not one read from a device.
		sn.append("00000001");
	}

	public int getErrorCode(int location, BytesBuffer out) {
		return 0;
	}

	// ---- contact and contactless flow ----
	/** The card's applications whose AID starts with one of the terminal's; 67 without a card. */
	public int startAppSelection(CardTypeInfo type, int qpbocMode, List<CandidateAppInfo> out) {
		Card c = card;
		if (c == null)
			return 67;
		for (CandidateAppInfo app : c.apps) {
			String aid = BytesUtil.bytes2HexString(app.getAID());
			for (byte[] t : terminalAids) {
				if (aid.startsWith(BytesUtil.bytes2HexString(t))) {
					out.add(app);
					break;
				}
			}
		}
		return 0;
	}

	public int initApplicationInfo(AppInitData data) {
		return 0;
	}

	/**
	 * appNo is ignored: the one simulated card answers with its pdol for whichever application is
	 * chosen.
	 */
	public int finalSelect(int appNo, List<CandidateAppInfo> out, BytesBuffer pdol) {
		out.clear();
		pdol.setData(card.pdol);
		return 0;
	}

	public int getProcOption(int appNo, StartAppData data, List<CandidateAppInfo> out) {
		out.clear();
		return card.procOptionResult;
	}

	public int getDataFromCard(String tag, BytesBuffer out) {
		return getAppData(tag, out);
	}

	public int getAppData(String tag, BytesBuffer out) {
		byte[] value = card == null ? null : card.data.get(tag);
		if (value == null)
			return 1;
		out.setData(value);
		return 0;
	}

	public int getECBalance(BytesBuffer out) {
		out.setData(BytesUtil.hexString2Bytes(card.ecBalance));
		return 0;
	}

	/** [PAN length][PAN][card SN length][card SN][expiry length][expiry], BCD (an odd PAN padded with F). */
	public int readAppData(BytesBuffer out) {
		String[] parts = {card.pan.length() % 2 == 0 ? card.pan : card.pan + "F", card.cardSn, card.expiredDate};
		byte[] layout = new byte[0];
		for (String part : parts) {
			byte[] bcd = BytesUtil.hexString2Bytes(part);
			layout = BytesUtil.merage(new byte[][]{layout, {(byte) bcd.length}, bcd});
		}
		out.setData(layout);
		return 0;
	}

	public int offlineDataAuth() {
		return card.odaResult;
	}

	public int processRestrict(ProcessRestrict restrict) {
		return 0;
	}

	public int terminalRiskManage(boolean forceOnline, int reserved, RiskResult result) {
		return 0;
	}

	public int cardHolderValidate(int prevRet, int action, BytesBuffer data) {
		Integer next = card.cvmResults.poll();
		int ret = next == null ? 0 : next;
		if (ret == 2 && data != null)
			data.setData(new byte[]{3});
		if (ret == 5 && data != null) {
			// The ID check: the ID type (9F62) in byte 0, the ID number (9F61) from byte 2, 40 bytes.
			byte[] cert = new byte[42];
			byte[] type = card.data.get("9F62"), number = card.data.get("9F61");
			if (type != null && type.length > 0)
				cert[0] = type[0];
			if (number != null)
				System.arraycopy(number, 0, cert, 2, Math.min(40, number.length));
			data.setData(cert);
		}
		return ret;
	}

	public int actionAnalysis(int forceOnline, TransData out) {
		out.copyFrom(card.transData);
		return forceOnline == 1 ? 2 : card.actionResult;
	}

	public int getTransactionData(TransData out) {
		if (card == null)
			return 1;
		out.copyFrom(card.transData);
		return 0;
	}

	/** The TLVs of the listed tags the card holds, after one leading format byte. */
	public int getVISAEMVTag(List<String> tags, int mode, BytesBuffer out) {
		byte[] result = {(byte) mode};
		for (String tag : tags) {
			byte[] value = card.data.get(tag);
			if (value != null && tag.length() > 0)
				result = BytesUtil.merage(new byte[][]{result, BytesUtil.hexString2Bytes(tag), {(byte) value.length}, value});
		}
		out.setData(result);
		return 0;
	}

	public int onlineDataProcess(byte[] hostResp, TransData out) {
		out.copyFrom(card.transData);
		return card.onlineResult;
	}

	// ---- qPBOC in the background ----
	public void startQPBOC(final QPBOCData data, final QPBOCProcessListener listener) {
		qpbocThread = new Thread() {
			@Override
			public void run() {
				Card c = card;
				if (c == null)
					listener.onTransactionInitFail(67, new RFCpuCardDriver());
				else if (c.qpbocAction < 96 || c.qpbocAction > 99)
					listener.onAppSelectFail(c.qpbocAction, new RFCpuCardDriver());
				else if (!isInterrupted())
					listener.onFinish(c.qpbocAction, c.qpbocResult);
			}
		};
		qpbocThread.start();
	}

	public boolean abortQPBOC() {
		Thread t = qpbocThread;
		if (t != null)
			t.interrupt();
		return true;
	}
}
