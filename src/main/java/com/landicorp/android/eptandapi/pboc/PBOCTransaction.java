/*
 * Declares a card transaction. It has setters for amount, currency, country, merchant and terminal
 * data and option flags. It has several ways to start: start with a card type, or the QPBOC sale,
 * query and simple variants, with the sale also runnable in the background with or without a
 * delay. It also has abort and getters that return results as TLV strings or raw bytes. Progress
 * reaches the PBOCTransactionHandler given to setTransactionHandler, and every callback that needs
 * a decision carries a handler object on which the answer is given.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import java.util.List;

/**
 * A PBOC (EMV) card transaction, contact or contactless (qPBOC). Its handler is called on the UI
 * thread and answers through the nested confirmation handlers.
 */
public interface PBOCTransaction {
	void setTransAmount(int amount);

	void setOnlySupportEC();

	boolean isSimpleProcess();

	boolean isStartBefore();

	void startQPBOCSale();

	void startQPBOCSaleInBackground(int delay);

	void startQPBOCSaleInBackground();

	void startQPBOCQuery();

	void startQPBOCSimple();

	void start(int cardType);

	boolean abort();

	String getARQCTLV();

	/**
	 * tlvResult is a StringBuilder, so the implementation can append to the caller's buffer as
	 * well as return an int.
	 */
	int onlineDataProcess(byte result, byte reason, String data, StringBuilder tlvResult);

	String getResultTLV();

	int getTransCategory();

	void setSupportEC(boolean isSupportEC);

	int getCardType();

	String getTransData(String key);

	boolean isUseQPBOC();

	void setUseQPBOC(boolean useQPBOC);

	void setProcCode(String procCode);

	String getReversalTLV();

	String getUploadScriptTLV();

	String getAppTLVList(String[] appTags);

	String getCardOrg();

	void setMerchantName(String merchantName);

	void setMerchantId(String merchantId);

	void setTerminalId(String terminalId);

	void setSkipSriptErrorCheck(boolean skipSriptErrorCheck);

	void setSupportPBOCFirst(boolean isPBOCFirst);

	boolean hasScriptResult();

	boolean isScriptError();

	RFCpuCardDriver getCardDriver();

	boolean isECTransaction();

	CandidateAppInfo getCandidateAppInfo();

	PausableHandler getUIHandler();

	void setTransactionHandler(PBOCTransaction.PBOCTransactionHandler handler);

	void setCheckBalanceLimitEnabled(boolean checkBalanceLimitEnabled);

	byte[] getDataFromCard(String tagName);

	void setQPBOCForceOnline(boolean isQPBOCForceOnline);

	void setNeedReadPanOnECBalance(boolean needReadPanOnECBalance);

	void setNeedCDCVM(boolean needCDCVM);

	void setSupportGM(boolean supportGM);

	void setTransactionCurrency(String currencyCode);

	void setReferenceCurrency(String currencyCode);

	void setCountryCode(String countryCode);

	byte[] getAppData(String tag);

	void setNeedConfrimCardInfoForQpboc(boolean needConfirmCardInfoForQpboc);

	void setBlackEventHandler(EMVL2.BlackEventHandler blackEventHandler);

	void resetTransAmount(int transAmount);

	void setTerminalCap(String terminalCap);

	/**
	 * errorCode is likewise a buffer that the caller owns.
	 */
	int getErrorCode(int cardSobLocation, BytesBuffer errorCode);

	void setRFDeviceName(String deviceName);

	void setEMVEffectiveDateFormat(String format);

	void setPBOCForceOnline(boolean pbocForceOnline);

	/**
	 * onPBOCTransactionFinish reports the end with a code and message; the other methods are the
	 * points where the transaction asks the caller for something.
	 */
	interface PBOCTransactionHandler {
		void onPBOCTransactionFinish(int code, String msg);

		/** 0 offline approved, 1 declined, 2 online with field55. */
		void onActionAnalysisResult(int action, String field55);

		/** The user calls handler.select(i), i counted from 1. */
		void onSelectApplication(List<CandidateAppInfo> apps, ApplicationSelectionHandler handler);

		void requireAmount(AmountInputHandler handler);

		void confirmCardInfo(String pan, String cardSn, String expiredDate, CardInfoConfirmHandler handler);

		void cardHolderValidateOnlinePin(PinConfirmHandler handler);

		void cardHolderValidateOfflinePin(byte flag, PinConfirmHandler handler);

		void confirmCertInfo(String certType, String certNo, CertInfoConfirmHandler handler);
	}

	interface ApplicationSelectionHandler {
		void select(int index);
	}

	/**
	 * finish carries no value; the amount setters are setTransAmount and resetTransAmount.
	 */
	interface AmountInputHandler {
		void finish();
	}

	interface CardInfoConfirmHandler {
		void confirm();
	}

	/**
	 * Takes either confirm with the PIN bytes or cancel.
	 */
	interface PinConfirmHandler {
		void confirm(byte[] pin);

		void cancel();
	}

	/**
	 * Takes one of three answers: confirm, notmatch or cancel.
	 */
	interface CertInfoConfirmHandler {
		void confirm();

		void notmatch();

		void cancel();
	}
}
