/*
 * Runs a chip-card payment through the EMVL2 kernel in one of two ways: as a chain of steps on a
 * private Looper thread, or as a single kernel run started by startQPBOC that reports back through
 * a listener. In the chain, each step gets a NextOperation and either calls it or ends the run
 * through notifyError, notifyAAResult or notifyFinish. Those calls abort the run and post the
 * outcome to the transaction handler on uiHandler. Steps that need the user post a request to the
 * handler, and the handler's callback posts the continuation back to the work thread. Values read
 * from the card collect in the icTransactionData map and in fields such as pan, track2 and
 * candidateAppInfo, which later feed getARQCTLV, getResultTLV and getAppTLVList.
 * setTransactionHandler must be called before any run, because every notify path dereferences
 * handler without a check.
 */
package com.landicorp.android.eptandapi.pboc;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.emv.data.AppInitData;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.emv.data.GMPublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.emv.data.StartAppData;
import com.landicorp.android.eptapi.emv.data.TransData;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.TLVData;
import com.landicorp.android.finance.transaction.util.TLVDataList;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class UnionPayPBOCTransaction implements PBOCTransaction {
    private static final String TAG = "UnionPayPBOCTransaction";
    /**
     * Transaction type codes taken by setTransType, which derives transCategory from each: types 2
     * and 7 give category 1, types 3 to 6 give 2, types 1, 9, 12 and 13 give 3, 11 gives 4 and 10
     * gives 5. Category 4 counts as a simple process in isSimpleProcess, and category 3 skips the
     * amount prompt in requireAmount.
     */
    protected static final int EC_BALANCE = 1;
    protected static final int TRANSFER = 2;
    protected static final int EC_LOAD = 3;
    protected static final int EC_LOAD_U = 4;
    protected static final int EC_LOAD_CASH = 5;
    protected static final int EC_LOAD_CASH_VOID = 6;
    protected static final int PURCHASE = 7;
    protected static final int Q_PURCHASE = 8;
    protected static final int CHECK_BALANCE = 9;
    protected static final int PRE_AUTH = 10;
    protected static final int SALE_VOID = 11;
    protected static final int SIMPLE_PROCESS = 12;
    protected static final int Q_QUERY = 13;
    /**
     * One shared kernel object; every card command in this class goes through it, so the state it
     * holds between calls (selected application, read data, keys) lasts from one step to the next.
     */
    private EMVL2 emvLevel2 = EMVL2.getInstance();
    /**
     * Holds the card results by string key, such as BALANCE, TRACK2, CARD_SN and DATE.
     * getTransData reads it, and later steps read values stored by earlier ones: getResultTLV, for
     * example, needs DATE and CARD_SN.
     */
    private ICTransactionData icTransactionData = new ICTransactionData();
    /**
     * Tag lists used by getARQCTLV: tags in tagOList are requested from the kernel with mode 2,
     * tags in tagMList with mode 1. The constructor seeds tagOList and leaves tagMList empty.
     */
    private List<String> tagOList = new ArrayList<>();
    private List<String> tagMList = new ArrayList<>();
    /**
     * Amount compared against the limits converted by convertAmount, and passed to the kernel as
     * the authorised amount in startApplication. A value of 0 makes requireAmount ask the handler
     * for an amount, except for category 3 and simple processes.
     */
    private int transAmount = 0;
    private int otherAmount = 0;
    /**
     * One of the type constants above, or 0 until setTransType runs. The listener callbacks of the
     * single kernel run reset it to Q_PURCHASE before reporting.
     */
    private int transType = 0;
    private String transTime;
    private PBOCTransaction.PBOCTransactionHandler handler;
    /**
     * Decides the EC handling in startApplication, setECParam, readECBalance and getResultTLV.
     * setTransType clears it, so it must be set again after any change of type.
     */
    private boolean isECTransaction;
    private boolean isSupportEC;
    private boolean isECCard;
    private int cardType;
    /**
     * Worker-thread state. The work thread's body and abort both synchronize on workThread, so
     * looper and isAbort are only changed under that lock.
     */
    private Looper looper;
    private Thread workThread;
    private Handler threadHandler;
    /**
     * Set by abort when the thread exists but has not yet prepared its Looper. The thread then
     * returns without running the chain.
     */
    private boolean isAbort;
    private boolean isQPBOCCard;
    /**
     * useQPBOC selects the QPBOC branches of the step chain. useInnerQPBOC marks the single kernel
     * run started by startQPBOCSaleInBackground, and changes how abort and readQPBOCPin behave.
     */
    private boolean useQPBOC;
    private boolean useInnerQPBOC;
    /**
     * Guards startQPBOCSaleInBackground(int) against being scheduled twice. notifyError clears it,
     * and abort clears it when the kernel accepts the abort.
     */
    private boolean isQPBOCStarted = false;
    private boolean isQPBOCForceOnline = false;
    private boolean pbocForceOnline = false;
    private String procCode;
    private AppInitData appInitData;
    /**
     * Cryptogram taken from the TLV built by getARQCTLV. getResultTLV appends it when it is not
     * null.
     */
    private byte[] arqc;
    /**
     * Terminal capabilities sent to the kernel for the current run. It holds either the parsed
     * custom value or a clone of defaultTmCap, so clearing a bit in it for one AID leaves the
     * default unchanged.
     */
    private byte[] currentTmCap;
    private String merchantName;
    private String merchantId;
    private String terminalId;
    private boolean hasScriptResult;
    private String scriptResult;
    /**
     * Value of tag 91 from the last online response given to onlineDataProcess. getResultTLV uses
     * its first 16 hex characters when its isArpcErr bit is set.
     */
    private String arpcErrTAG91;
    private boolean isSupportPBOCFirst;
    private boolean isScriptError;
    private RFCpuCardDriver cardDriver;
    private boolean checkBalanceLimitEnabled;
    private boolean needReadPanOnECBalance = false;
    private boolean needCDCVM = false;
    private boolean supportGM = false;
    /**
     * Currency and country codes copied into the static EmvConfig by initEmvConfig at the start of
     * every run, so the last values set apply process-wide.
     */
    private String transactionCurrency = "0156";
    private String referenceCurrency = "0156";
    private String countryCode = "0156";
    private boolean needConfrimCardInfoForQpboc = false;
    private EMVL2.BlackEventHandler blackEventHandler;
    private String customTerminalCap;
    private String pan;
    private String track2;
    private String rfErrorCode;
    private String rfDeviceName;
    private int appNo;
    /**
     * Byte tables compared against card AIDs: isPurelyEC matches the selected AID against
     * PURELY_EC_AID, filterEPAppInfo drops candidates equal to EP_AID, and isUnionPayAid tests for
     * the UNIONPAY_AID_HEAD prefix.
     */
    private static final byte[] PURELY_EC_AID = {-96, 0, 0, 3, 51, 1, 1, 6};
    private static final byte[] EP_AID = {-47, 86, 0, 0, 1, 69, 68, 47, 69, 80, 0, 0, 0, 0, 0, 0};
    public static final byte[] UNIONPAY_AID_HEAD = {-96, 0, 0, 3, 51};
    /**
     * Category derived by setTransType; it starts at 1, the category that most of the EC and
     * purchase rules test for.
     */
    private int transCategory = 1;
    /**
     * Every handler callback and notification is posted here, so the handler is always called on
     * this handler's thread, never on the work thread.
     */
    private PausableHandler uiHandler = new PausableHandler();
    /**
     * Fallbacks: defaultDDOL is used when an AID parameter has no DDOL, and defaultTmCap seeds
     * currentTmCap when no custom capability string is set.
     */
    private byte[] defaultTmCap = {};
    private byte[] defaultDDOL = {};
    private boolean needDDAForSimpleProcess = false;
    /**
     * Last balance parsed by readECBalance or readDoubleBalance. actionAnalysis compares it with
     * the amount to choose between codes 63756 and 63755 for pure EC purchases.
     */
    private long ecBalance;
    /**
     * Clone of the stored parameters for the selected AID. It stays null until selection finishes,
     * and initApplication returns 63746 while it is null.
     */
    private AidParameter aidParam;
    private CandidateAppInfo candidateAppInfo;
    private String expiredDate;

    /**
     * Seeds only the O tag list, so getARQCTLV requests just those tags with mode 2 until
     * assignTagM supplies a second list.
     */
    public UnionPayPBOCTransaction() {
        assignTagO("", "", "", "", "", "95", "", "", "", "", "82", "", "", "", "", "", "84", "", "");
    }

    /**
     * Replaces the whole O list. The list is cleared first, so a null argument throws
     * IllegalArgumentException after the tags before it have already been added: assignTagO("95",
     * null) leaves the list as ["95"].
     */
    public void assignTagO(String... tags) {
        this.tagOList.clear();
        for (String str : tags) {
            if (str == null) {
                throw new IllegalArgumentException();
            }
            this.tagOList.add(str);
        }
    }

    /**
     * Same replace-and-validate rule for the M list, whose tags getARQCTLV requests with mode 1
     * after the O list.
     */
    public void assignTagM(String... tags) {
        this.tagMList.clear();
        for (String str : tags) {
            if (str == null) {
                throw new IllegalArgumentException();
            }
            this.tagMList.add(str);
        }
    }

    @Override
    public void setTransAmount(int amount) {
        this.transAmount = amount;
    }

    public int getTransAmount() {
        return this.transAmount;
    }

    public void setSelectAPPNo(int no) {
        this.appNo = no;
    }

    public int getSelectAPPNo() {
        return this.appNo;
    }

    /**
     * Stores the date and time string built in startApplication; the result is 0 in every case.
     */
    protected int setTransactionTime(String time) {
        this.transTime = time;
        return 0;
    }

    public String getTransactionTime() {
        return this.transTime;
    }

    protected int getTransType() {
        return this.transType;
    }

    /**
     * Forces EC handling for the next run. setTransType clears isECTransaction, so this call must
     * come after the type is set, or its effect is lost.
     */
    @Override
    public void setOnlySupportEC() {
        this.isECTransaction = true;
        setSupportEC(true);
    }

    /**
     * True for category 4 (SALE_VOID) or type SIMPLE_PROCESS. requireAmount uses this to skip the
     * amount prompt.
     */
    @Override
    public boolean isSimpleProcess() {
        if (getTransCategory() == 4 || getTransType() == SIMPLE_PROCESS) {
            return true;
        }
        return false;
    }

    /**
     * Each call clears isECTransaction first; only Q_PURCHASE sets it again. The first three cases
     * fall through: Q_QUERY turns on useQPBOC, then sets proc code "31", then category 3;
     * EC_BALANCE sets "31" and category 3; CHECK_BALANCE sets only category 3. Unknown values
     * leave transCategory and procCode as they were.
     */
    protected void setTransType(int type) {
        this.transType = type;
        this.isECTransaction = false;
        switch (type) {
            case Q_QUERY:
                setUseQPBOC(true);
                // falls through
            case EC_BALANCE:
                setProcCode("31");
                // falls through
            case CHECK_BALANCE:
                this.transCategory = 3;
                return;
            case TRANSFER:
            case PURCHASE:
                this.transCategory = 1;
                return;
            case EC_LOAD:
            case EC_LOAD_U:
            case EC_LOAD_CASH:
            case EC_LOAD_CASH_VOID:
                this.transCategory = 2;
                return;
            case Q_PURCHASE:
                setUseQPBOC(true);
                this.isECTransaction = true;
                this.transCategory = 1;
                return;
            case PRE_AUTH:
                this.transCategory = 5;
                return;
            case SALE_VOID:
                this.transCategory = 4;
                return;
            case SIMPLE_PROCESS:
                this.transCategory = 3;
                setProcCode("00");
                return;
            default:
                return;
        }
    }

    /**
     * The first byte of the kernel's data picks a type label, and the 40 bytes from offset 2 are
     * decoded as GBK text. The handler shows both and answers through confirmHandler;
     * handleCardHolderValidateResult then passes that answer back to the kernel.
     */
    protected void cardHolderValidateCert(BytesBuffer vaidData, PBOCTransaction.CertInfoConfirmHandler confirmHandler) {
        String type = "";
        switch (vaidData.getData()[0]) {
            case 0:
                type = "";
                break;
            case 1:
                type = "";
                break;
            case 2:
                type = "";
                break;
            case 3:
                type = "";
                break;
            case 4:
                type = "";
                break;
            case 5:
                type = "";
                break;
        }
        this.handler.confirmCertInfo(type, StringUtil.fromGBK(vaidData.subBytes(2, 40).getData()), confirmHandler);
    }

    /**
     * Clears the kernel's AID list and registers every stored AidParameter with its partial-select
     * flag, so the kernel only selects AIDs that have local parameters.
     */
    protected void loadAllAIDInfo() {
        this.emvLevel2.delAllTerminalAIDList();
        AidParameterManager.getInstance().foreach(new BaseParameterManager.EachHandler<AidParameter>() {
            @Override
            public boolean handle(AidParameter aidParam) {
                UnionPayPBOCTransaction.this.emvLevel2.setAidListItem(aidParam.getAID(), aidParam.getPartSelect());
                return true;
            }
        });
    }

    /**
     * Prepares the kernel for a new card: currency config, fixed terminal data (a failure is only
     * logged), kernel kind 0 for card type 0 and 68 otherwise, the optional black event handler,
     * the debug level, and the AID list. The two card flags are reset here so a previous card's
     * PDOL result cannot carry over. The result is 0 in every case.
     */
    public int initTransaction() {
        initEmvConfig();
        int ret = this.emvLevel2.initTerminalFixData(EmvConfig.getTerminalFixData());
        if (ret != 0) {
            Log.e("Transaciton", "initTerminalFixData Ret=" + ret);
        }
        if (getCardType() == 0) {
            this.emvLevel2.setKernKind(0);
        } else {
            this.emvLevel2.setKernKind(68);
        }
        if (getBlackEventHandler() != null) {
            EMVL2.getInstance().setBlackEventHandler(getBlackEventHandler());
        }
        this.emvLevel2.setDebugShow(32);
        this.isECCard = false;
        this.isQPBOCCard = false;
        loadAllAIDInfo();
        return 0;
    }

    /**
     * True once start has created a work thread (nothing here sets workThread back to null) or
     * once the single kernel run has been requested.
     */
    @Override
    public boolean isStartBefore() {
        if (this.workThread == null && !this.useInnerQPBOC) {
            return false;
        }
        return true;
    }

    /**
     * Order matters: setTransType(Q_PURCHASE) turns on useQPBOC and isECTransaction, and only then
     * does start(1) begin the step chain with card type 1, the type for which initApplication
     * applies the rf limits.
     */
    @Override
    public void startQPBOCSale() {
        setSupportEC(true);
        setTransType(Q_PURCHASE);
        start(1);
    }

    /**
     * Posted on uiHandler by startQPBOCSaleInBackground(int), so the kernel run starts on the UI
     * looper after the delay. abort removes it if it has not run yet.
     */
    private Runnable innerQPBOCRunable = new Runnable() {
        @Override
        public void run() {
            UnionPayPBOCTransaction.this.startQPBOCSaleInBackground();
        }
    };

    /**
     * Returns at once if a run was already scheduled. Otherwise it marks the run as started and as
     * the single kernel run before posting it, so abort knows to cancel the pending runnable.
     */
    @Override
    public void startQPBOCSaleInBackground(int delay) {
        if (this.isQPBOCStarted) {
            return;
        }
        this.isQPBOCStarted = true;
        this.useInnerQPBOC = true;
        runOnUi(this.innerQPBOCRunable, delay);
    }

    /**
     * The AID's own DDOL when it has one, otherwise defaultDDOL.
     */
    private byte[] getDDOL(AidParameter aidParam) {
        return aidParam.getDDOL() == null ? this.defaultDDOL : aidParam.getDDOL();
    }

    /**
     * Hands the whole transaction to the kernel in one call. It collects the configuration, one
     * AppParam per stored AID, the merchant fields and every CA public key into QPBOCData, then
     * receives the outcome in the listener. procCode must already hold a decimal string, because
     * Integer.parseInt reads it here. cardType is set directly to 1, so getCardType reports 1
     * afterwards.
     */
    @Override
    public void startQPBOCSaleInBackground() {
        this.emvLevel2.setKernelOption(7, 1);
        this.useInnerQPBOC = true;
        this.cardType = 1;
        initEmvConfig();
        EMVL2.QPBOCData data = new EMVL2.QPBOCData();
        data.setAmount(getTransAmount());
        data.setKernKind(68);
        data.setLogMode(32);
        data.setTerminalFixData(EmvConfig.getTerminalFixData());
        if (!TextUtils.isEmpty(this.rfDeviceName)) {
            data.setDeviceName(this.rfDeviceName);
        }
        AidParameterManager.getInstance().foreach(new BaseParameterManager.EachHandler<AidParameter>() {
            @Override
            public boolean handle(AidParameter aidParam) {
                EMVL2.QPBOCData.AppParam appParam = new EMVL2.QPBOCData.AppParam();
                appParam.setAid(aidParam.getAID());
                appParam.setPartSelect(aidParam.getPartSelect());
                appParam.setDdol(UnionPayPBOCTransaction.this.getDDOL(aidParam));
                appParam.setAppVerNo(aidParam.getAppVerNo());
                appParam.setPercent(aidParam.getPercent());
                // bytesToInt gives -1 for a missing or empty value. The rf limits go through
                // convertAmount instead, which gives 0 for null and Integer.MAX_VALUE for values
                // beyond int, so the casts to int cannot overflow.
                appParam.setLmt(UnionPayPBOCTransaction.this.bytesToInt(aidParam.getLmt()));
                appParam.setMaxPercent(aidParam.getMaxPercent());
                appParam.setTac_Default(aidParam.getTACDefault());
                appParam.setTac_Denial(aidParam.getTACDenial());
                appParam.setTac_Online(aidParam.getTACOnline());
                appParam.setTdol(BytesUtil.hexString2Bytes(""));
                appParam.setTmType(EmvConfig.getTerminalConfig().getTmType());
                appParam.setRfLimt((int) UnionPayPBOCTransaction.this.convertAmount(aidParam.getRfLimt()));
                appParam.setRfCVMLimt((int) UnionPayPBOCTransaction.this.convertAmount(aidParam.getRfCVMLimt()));
                appParam.setRfFloorLmt((int) UnionPayPBOCTransaction.this.convertAmount(aidParam.getRfFloorLmt()));
                appParam.setFloorLmt(UnionPayPBOCTransaction.this.bytesToInt(aidParam.getFloorLmt()));
                appParam.setEcflag(aidParam.getEcflag());
                appParam.setEcLimt((int) UnionPayPBOCTransaction.this.convertAmount(aidParam.getEcLimt()));
                // Only the first capability byte of the AID is passed; the additional capabilities
                // are passed whole when present.
                if (aidParam.getTmCap() != null) {
                    appParam.setTmCap(aidParam.getTmCap()[0]);
                }
                if (aidParam.getTmCapAd() != null) {
                    appParam.setTmCapAd(aidParam.getTmCapAd());
                }
                // Per-AID force-online flag taken from setQPBOCForceOnline, applied to every AID
                // alike.
                appParam.setForceOnline(UnionPayPBOCTransaction.this.isQPBOCForceOnline);
                if (UnionPayPBOCTransaction.this.isNeedCDCVM()) {
                    appParam.setFlagFor9F66(BytesUtil.hexString2Bytes(""));
                }
                data.addAppParam(appParam);
                return true;
            }
        });
        // Null merchant and terminal fields are sent as empty strings, so the kernel always gets a
        // value for each.
        if (getMerchantId() != null) {
            data.setMerchantId(getMerchantId());
        } else {
            data.setMerchantId("");
        }
        if (getMerchantName() != null) {
            data.setMerchantName(getMerchantName());
        } else {
            data.setMerchantName("");
        }
        if (getTerminalId() != null) {
            data.setTerminalId(getTerminalId());
        } else {
            data.setTerminalId("");
        }
        // The same proc code string is later parsed as hex in startApplication; here it is read as
        // a decimal int.
        data.setProcCode(Integer.parseInt(this.procCode));
        data.setTerminalTransactionCategoryCode(82);
        data.setRiskManageCheckFlag(2);
        data.setSupportEC(this.isSupportEC);
        data.setSupportGM(isSupportGM());
        // All CA keys go to the kernel up front, since this path has no loadCAPKey step. GM keys
        // are added only when setSupportGM(true) was called.
        PublicKeyParameterManager.getInstance().foreach(new BaseParameterManager.EachHandler<PublicKeyInfo>() {
            @Override
            public boolean handle(PublicKeyInfo param) {
                data.addKeyInfo(param);
                return true;
            }
        });
        if (isSupportGM()) {
            GMPublicKeyParameterManager.getInstance().foreach(new BaseParameterManager.EachHandler<GMPublicKeyInfo>() {
                @Override
                public boolean handle(GMPublicKeyInfo param) {
                    data.addPublicKeyGM(param);
                    return true;
                }
            });
        }
        // This path always sends defaultTmCap; the custom value from setTerminalCap is applied
        // only by startApplication in the step chain.
        data.setTerminalCap(this.defaultTmCap);
        if (getBlackEventHandler() != null) {
            EMVL2.getInstance().setBlackEventHandler(getBlackEventHandler());
        }
        // Each failure callback resets the type to Q_PURCHASE so that getDescription and later
        // queries see the purchase type. It also stores the card driver for getCardDriver and maps
        // the kernel's code through convertResult before notifyError.
        EMVL2.getInstance().startQPBOC(data, new EMVL2.QPBOCProcessListener() {
            @Override
            public void onCrash() {
                UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
                UnionPayPBOCTransaction.this.notifyError(63746, "DEVICE SERVICE CRASH");
            }

            @Override
            public void onTransactionInitFail(int ret, RFCpuCardDriver cardDriver) {
                UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
                UnionPayPBOCTransaction.this.cardDriver = cardDriver;
                UnionPayPBOCTransaction.this.notifyError(convertResult(ret));
            }

            @Override
            public void onOfflineAuthFail(int ret, RFCpuCardDriver cardDriver) {
                UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
                UnionPayPBOCTransaction.this.cardDriver = cardDriver;
                UnionPayPBOCTransaction.this.notifyError(convertResult(ret));
            }

            @Override
            public void onCardPassFail(int ret, RFCpuCardDriver cardDriver) {
                UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
                UnionPayPBOCTransaction.this.cardDriver = cardDriver;
                UnionPayPBOCTransaction.this.notifyError(convertResult(ret));
            }

            @Override
            public void onAppStartFail(int ret, RFCpuCardDriver cardDriver) {
                UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
                UnionPayPBOCTransaction.this.cardDriver = cardDriver;
                UnionPayPBOCTransaction.this.notifyError(convertResult(ret));
            }

            @Override
            public void onAppSelectFail(int ret, RFCpuCardDriver cardDriver) {
                UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
                UnionPayPBOCTransaction.this.cardDriver = cardDriver;
                UnionPayPBOCTransaction.this.notifyError(convertResult(ret));
            }

            @Override
            public void onAppDataReadFail(int ret, RFCpuCardDriver cardDriver) {
                UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
                UnionPayPBOCTransaction.this.cardDriver = cardDriver;
                UnionPayPBOCTransaction.this.notifyError(convertResult(ret));
            }

            @Override
            public void onActivateFail(int ret, RFCpuCardDriver cardDriver) {
                UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
                UnionPayPBOCTransaction.this.cardDriver = cardDriver;
                UnionPayPBOCTransaction.this.notifyError(convertResult(ret));
            }

            @Override
            public void onFinish(int action, EMVL2.QPBOCResultData resultData) {
                UnionPayPBOCTransaction.this.setTransType(Q_PURCHASE);
                if (resultData != null) {
                    UnionPayPBOCTransaction.this.icTransactionData.put("BALANCE", resultData.getBalance());
                    // The kernel's app index is 0-based while appNo is 1-based, so index -1 gives
                    // appNo 0 and leaves aidParam unchanged.
                    UnionPayPBOCTransaction.this.appNo = resultData.getAppIndex() + 1;
                    if (UnionPayPBOCTransaction.this.appNo > 0) {
                        UnionPayPBOCTransaction.this.aidParam = AidParameterManager.getInstance().get(resultData.getAppIndex());
                    }
                    UnionPayPBOCTransaction.this.candidateAppInfo = resultData.getCandidateAppInfo();
                    UnionPayPBOCTransaction.this.pan = resultData.getPan();
                    UnionPayPBOCTransaction.this.track2 = resultData.getTrack2();
                    UnionPayPBOCTransaction.this.expiredDate = resultData.getExpiredDate();
                    // Cloned so that later changes to currentTmCap for this run leave defaultTmCap
                    // untouched.
                    UnionPayPBOCTransaction.this.currentTmCap = UnionPayPBOCTransaction.this.defaultTmCap.clone();
                    // With no track 2 in the result, readCardInfoForQPBOC reads it again from the
                    // kernel and also refreshes pan and expiredDate.
                    if (UnionPayPBOCTransaction.this.track2.isEmpty()) {
                        UnionPayPBOCTransaction.this.readCardInfoForQPBOC();
                    }
                    // The PAN is the leading digits of track 2. Without one the run fails with
                    // 63746. A non-empty PAN from the result must equal it, or the run fails with
                    // 63753; an empty one is replaced by it.
                    String trackPan = UnionPayPBOCTransaction.this.getPanFromTrack2();
                    if (trackPan == null) {
                        UnionPayPBOCTransaction.this.notifyError(63746);
                        return;
                    }
                    if (UnionPayPBOCTransaction.this.pan.isEmpty()) {
                        UnionPayPBOCTransaction.this.pan = trackPan;
                    } else if (!trackPan.equals(UnionPayPBOCTransaction.this.pan)) {
                        UnionPayPBOCTransaction.this.notifyError(63753);
                        return;
                    }
                    // Any PAN for which CardBinManager.hasCard returns true ends the run with
                    // 63758 before any data is stored.
                    if (CardBinManager.getInstance().hasCard(UnionPayPBOCTransaction.this.pan)) {
                        UnionPayPBOCTransaction.this.notifyError(63758);
                        return;
                    }
                    UnionPayPBOCTransaction.this.icTransactionData.put("DATE", new SimpleDateFormat("").format(resultData.getDateTime()));
                    UnionPayPBOCTransaction.this.icTransactionData.put("CARD_SN", resultData.getCardSn());
                    UnionPayPBOCTransaction.this.icTransactionData.put("", UnionPayPBOCTransaction.this.pan);
                    UnionPayPBOCTransaction.this.icTransactionData.put("EXPIRED_DATE", UnionPayPBOCTransaction.this.expiredDate);
                    UnionPayPBOCTransaction.this.icTransactionData.put("TRACK2", UnionPayPBOCTransaction.this.track2);
                    // Fills in the preferred name and label from the kernel when the candidate
                    // info arrived without them, before both are stored as hex.
                    UnionPayPBOCTransaction.this.checkCandidateAppInfo();
                    UnionPayPBOCTransaction.this.icTransactionData.put("APP_LABEL", BytesUtil.bytes2HexString(UnionPayPBOCTransaction.this.candidateAppInfo.getAppLabel()));
                    UnionPayPBOCTransaction.this.icTransactionData.put("", BytesUtil.bytes2HexString(UnionPayPBOCTransaction.this.candidateAppInfo.getAPN()));
                    UnionPayPBOCTransaction.this.icTransactionData.put("CURRENCY", resultData.getCurrency());
                    UnionPayPBOCTransaction.this.icTransactionData.put("SEC_CURRENCY", resultData.getSecondCurrency());
                }
                // Actions 96 to 99 are the outcomes handleQPBOCResult knows; any other action is
                // treated as a failure code and mapped.
                switch (action) {
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                        UnionPayPBOCTransaction.this.handleQPBOCResult(action);
                        return;
                    default:
                        UnionPayPBOCTransaction.this.notifyError(convertResult(action));
                        return;
                }
            }

            // Maps kernel result codes to this class's result codes; unknown codes pass through
            // unchanged. Example: 65284 gives 63757, the code getDescription pairs with the
            // rf-limit message. For 65291 the EC balance is read first, so BALANCE is stored
            // before 64259 is reported.
            private int convertResult(int ret) {
                switch (ret) {
                    case 67:
                        return 63759;
                    case 68:
                        return 63748;
                    case 143:
                    case 65282:
                        return 63746;
                    case 164:
                        return 63760;
                    case 65281:
                        return 64263;
                    case 65283:
                        return 64262;
                    case 65284:
                        return 63757;
                    case 65285:
                        return 63749;
                    case 65286:
                        return 63750;
                    case 65287:
                        return 63751;
                    case 65288:
                        return 63752;
                    case 65289:
                        return 63756;
                    case 65290:
                        return 63747;
                    case 65291:
                        UnionPayPBOCTransaction.this.readECBalance();
                        return 64259;
                    default:
                        return ret;
                }
            }
        });
    }

    /**
     * Q_QUERY turns on useQPBOC, sets proc code "31" and category 3, so the chain skips the amount
     * prompt and handleQPBOCResult treats action 97 as 98.
     */
    @Override
    public void startQPBOCQuery() {
        setTransType(Q_QUERY);
        start(1);
    }

    /**
     * Unlike the other starters, this leaves transType and transCategory as they were; only
     * useQPBOC and proc code "20" change before the chain starts with card type 1.
     */
    @Override
    public void startQPBOCSimple() {
        setUseQPBOC(true);
        setProcCode("20");
        start(1);
    }

    /**
     * The first call creates the work thread. Later calls only post the chain to the existing
     * Looper while it still exists. Once abort has quit the Looper, looper is null and the call
     * returns without doing anything, so one instance runs the chain through start once.
     */
    @Override
    public void start(int cardType) {
        this.useInnerQPBOC = false;
        if (this.workThread != null) {
            synchronized (this.workThread) {
                if (this.looper != null) {
                    setCardType(cardType);
                    runOnWorkThread(this.transTemplate);
                }
            }
            return;
        }
        setCardType(cardType);
        // Inside run, this is the Thread object itself, the same object stored in workThread, so
        // this block and abort lock the same monitor. Looper.loop runs outside the lock, so abort
        // can take the lock and quit the loop.
        this.workThread = new Thread() {
            @Override
            public void run() {
                synchronized (this) {
                    // An abort that arrived before the Looper existed sets isAbort, and the thread
                    // then ends without running the chain.
                    if (!UnionPayPBOCTransaction.this.isAbort) {
                        Looper.prepare();
                        UnionPayPBOCTransaction.this.looper = Looper.myLooper();
                        UnionPayPBOCTransaction.this.threadHandler = new Handler(UnionPayPBOCTransaction.this.looper);
                        UnionPayPBOCTransaction.this.runOnWorkThread(UnionPayPBOCTransaction.this.transTemplate);
                    } else {
                        return;
                    }
                }
                Looper.loop();
            }
        };
        this.workThread.start();
    }

    /**
     * Default chain: selection, amount, application start, read data, offline authentication,
     * restrictions and risk, cardholder verification, action analysis. Each step runs the next
     * only on success. actionAnalysis reports its own outcome, so the last continuation is empty.
     */
    private Runnable transTemplate = new Runnable() {
        @Override
        public void run() {
            UnionPayPBOCTransaction.this.initTransaction();
            UnionPayPBOCTransaction.this.startAppSelection(new NextOperation() {
                @Override
                public void run() {
                    UnionPayPBOCTransaction.this.requireAmount(new NextOperation() {
                        @Override
                        public void run() {
                            UnionPayPBOCTransaction.this.startApplication(null, new NextOperation() {
                                @Override
                                public void run() {
                                    UnionPayPBOCTransaction.this.readAppData(new NextOperation() {
                                        @Override
                                        public void run() {
                                            UnionPayPBOCTransaction.this.offlineDataAuth(new NextOperation() {
                                                @Override
                                                public void run() {
                                                    UnionPayPBOCTransaction.this.processRestrictAndTerminalRisk(new NextOperation() {
                                                        @Override
                                                        public void run() {
                                                            UnionPayPBOCTransaction.this.cardHolderValidate(new NextOperation() {
                                                                @Override
                                                                public void run() {
                                                                    UnionPayPBOCTransaction.this.actionAnalysis(new NextOperation() {
                                                                        @Override
                                                                        public void run() {
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    };

    /**
     * Replaces the chain that start posts; it must be set before start, because the work thread
     * reads transTemplate when it posts it.
     */
    protected void setTransTemplate(Runnable template) {
        this.transTemplate = template;
    }

    /**
     * For the single kernel run: removes a pending start, asks the kernel to abort, and keeps
     * isQPBOCStarted set if the kernel refused. For a live work thread: quits the Looper, which
     * drops queued steps, or sets isAbort if the Looper is not ready yet. Each notify method calls
     * this, often from the work thread itself; the current step then finishes but nothing queued
     * afterwards runs.
     */
    @Override
    public boolean abort() {
        if (this.useInnerQPBOC) {
            this.uiHandler.removeCallbacks(this.innerQPBOCRunable);
            this.isQPBOCStarted = !EMVL2.getInstance().abortQPBOC();
            return !this.isQPBOCStarted;
        } else if (this.workThread != null && this.workThread.isAlive()) {
            synchronized (this.workThread) {
                if (this.looper != null) {
                    this.looper.quit();
                    this.looper = null;
                } else {
                    this.isAbort = true;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Stops the run and clears isQPBOCStarted so a new background run can be scheduled. The kernel
     * log and the finish callback run later on the UI handler, where getDescription chooses the
     * message and may set rfErrorCode as a side effect.
     */
    protected void notifyError(final int error) {
        abort();
        this.isQPBOCStarted = false;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                UnionPayPBOCTransaction.this.outputKernLog();
                UnionPayPBOCTransaction.this.handler.onPBOCTransactionFinish(error, UnionPayPBOCTransaction.this.getDescription(error));
            }
        });
    }

    /**
     * Same as above, but with the caller's message instead of getDescription, so rfErrorCode is
     * not touched.
     */
    protected void notifyError(final int error, final String msg) {
        abort();
        this.isQPBOCStarted = false;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                UnionPayPBOCTransaction.this.outputKernLog();
                UnionPayPBOCTransaction.this.handler.onPBOCTransactionFinish(error, msg);
            }
        });
    }

    /**
     * Reports an action-analysis outcome together with the TLV string. Unlike notifyError it
     * leaves isQPBOCStarted as it was.
     */
    protected void notifyAAResult(final int action, final String field55) {
        abort();
        runOnUi(new Runnable() {
            @Override
            public void run() {
                UnionPayPBOCTransaction.this.outputKernLog();
                UnionPayPBOCTransaction.this.handler.onActionAnalysisResult(action, field55);
            }
        });
    }

    protected void notifyAAResult(final int action) {
        abort();
        runOnUi(new Runnable() {
            @Override
            public void run() {
                UnionPayPBOCTransaction.this.outputKernLog();
                UnionPayPBOCTransaction.this.handler.onActionAnalysisResult(action, null);
            }
        });
    }

    /**
     * Success end: result 0 with no message and no kernel log output.
     */
    protected void notifyFinish() {
        abort();
        runOnUi(new Runnable() {
            @Override
            public void run() {
                UnionPayPBOCTransaction.this.handler.onPBOCTransactionFinish(0, null);
            }
        });
    }

    /**
     * The result of loadCAPKey is not checked. Kernel code 78 fails with 63747. Outside a simple
     * process without QPBOC, handleQPBOCResult ends the run for codes 96 to 99, and any other
     * code, zero or not, continues. For a simple process without QPBOC, only 0 continues.
     */
    protected void offlineDataAuth(NextOperation next) {
        loadCAPKey();
        int ret = this.emvLevel2.offlineDataAuth();
        if (ret == 78) {
            notifyError(63747);
        } else if (getTransType() != SIMPLE_PROCESS || isUseQPBOC()) {
            if (!handleQPBOCResult(ret)) {
                next.run();
            }
        } else if (ret != 0) {
            notifyError(63747);
        } else {
            next.run();
        }
    }

    /**
     * Card type 1 uses protocol 1 and the configured rf device name; other types use protocol 0.
     * The kernel is asked for QPBOC selection mode when useQPBOC is set. Codes 68 and 67 are
     * checked first, then an empty list for Q_PURCHASE (64262), then any other non-zero code,
     * which is passed to notifyError as it is.
     */
    protected void startAppSelection(NextOperation next) {
        final List<CandidateAppInfo> candAppList = new ArrayList<>();
        CardTypeInfo type = new CardTypeInfo();
        type.setCardType(getCardType());
        type.setProtocol(getCardType() == 1 ? 1 : 0);
        if (getCardType() == 1 && !TextUtils.isEmpty(this.rfDeviceName)) {
            type.setDeviceName(this.rfDeviceName);
        }
        int ret = this.emvLevel2.startAppSelection(type, isUseQPBOC() ? 1 : 0, candAppList);
        if (ret == 68) {
            notifyError(63748);
            return;
        }
        if (ret == 67) {
            notifyError(63759);
            return;
        }
        if (getTransType() == Q_PURCHASE && candAppList.isEmpty()) {
            notifyError(64262);
            return;
        }
        if (ret != 0) {
            Log.e("UnionPayPBOCTransaction", "StartAppSelection Ret=" + ret);
            notifyError(ret);
            return;
        }
        final List<CandidateAppInfo> candAppListWithoutEP = filterEPAppInfo(candAppList);
        Log.i("aidlist num>>>", candAppList.size() + "");
        // The index given to select is 1-based in the list without EP entries, but appNo is the
        // 1-based position in the kernel's full list. Example: for the list [A, EP, B], selecting
        // 2 picks B and sets appNo to 3. Work is posted to the work thread, so next runs after the
        // current step returns.
        final PBOCTransaction.ApplicationSelectionHandler selectionHandler = new PBOCTransaction.ApplicationSelectionHandler() {
            @Override
            public void select(int index) {
                UnionPayPBOCTransaction.this.runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        UnionPayPBOCTransaction.this.candidateAppInfo = candAppListWithoutEP.get(index - 1);
                        UnionPayPBOCTransaction.this.appNo = UnionPayPBOCTransaction.this.indexOfCandidateAppList(UnionPayPBOCTransaction.this.candidateAppInfo, candAppList);
                        UnionPayPBOCTransaction.this.aidParam = AidParameterManager.getInstance().find(candAppListWithoutEP.get(index - 1).getAID()).clone();
                        next.run();
                    }
                });
            }
        };
        // With several choices and no QPBOC, a single prefix-matching AID is picked automatically;
        // otherwise the user chooses. An empty list fails with 63745, and a single candidate or
        // QPBOC mode takes the first entry.
        if (candAppListWithoutEP.size() > 1 && !isUseQPBOC()) {
            if (!selectUnionPayAppDefault(candAppList, candAppListWithoutEP, selectionHandler)) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        UnionPayPBOCTransaction.this.handler.onSelectApplication(candAppListWithoutEP, selectionHandler);
                    }
                });
            }
        } else if (candAppListWithoutEP.isEmpty()) {
            notifyError(63745, "无对应的AID列表!");
        } else {
            selectionHandler.select(1);
        }
    }

    /**
     * Prefix test against UNIONPAY_AID_HEAD; AIDs shorter than the prefix never match.
     */
    public boolean isUnionPayAid(byte[] aid) {
        if (UNIONPAY_AID_HEAD.length > aid.length) {
            return false;
        }
        return Arrays.equals(BytesUtil.subBytes(aid, 0, UNIONPAY_AID_HEAD.length), UNIONPAY_AID_HEAD);
    }

    /**
     * Picks automatically only when exactly one candidate in the list without EP entries has the
     * prefix. It calls select with that entry's 1-based position in the same list, which is the
     * index select expects. With zero or several matches it returns false, and the caller asks the
     * user.
     */
    protected boolean selectUnionPayAppDefault(List<CandidateAppInfo> appInfo, List<CandidateAppInfo> appInfoWithoutEP, PBOCTransaction.ApplicationSelectionHandler handler) {
        int nCount = getUnionPayAidCount(appInfoWithoutEP);
        if (nCount != 1) {
            return false;
        }
        for (CandidateAppInfo tmpInfo : appInfoWithoutEP) {
            if (isUnionPayAid(tmpInfo.getAID())) {
                handler.select(appInfoWithoutEP.indexOf(tmpInfo) + 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Counts candidates that pass isUnionPayAid; selectUnionPayAppDefault needs this count to be
     * exactly 1.
     */
    protected int getUnionPayAidCount(List<CandidateAppInfo> appInfo) {
        int count = 0;
        for (CandidateAppInfo tmpInfo : appInfo) {
            if (isUnionPayAid(tmpInfo.getAID())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts the candidates that isUnionPayAid rejects.
     */
    protected int getNotUnionPayAidCount(List<CandidateAppInfo> appInfo) {
        int count = 0;
        for (CandidateAppInfo tmpInfo : appInfo) {
            if (!isUnionPayAid(tmpInfo.getAID())) {
                count++;
            }
        }
        return count;
    }

    /**
     * A non-zero amount continues at once, as do category 3 and simple processes. Otherwise the
     * handler is asked on the UI thread, and finish resumes the chain on the work thread with
     * whatever transAmount holds by then, since finish carries no value.
     */
    protected void requireAmount(final NextOperation next) {
        if (getTransAmount() == 0) {
            if (getTransCategory() == 3 || isSimpleProcess()) {
                next.run();
            } else {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        UnionPayPBOCTransaction.this.handler.requireAmount(new PBOCTransaction.AmountInputHandler() {
                            @Override
                            public void finish() {
                                UnionPayPBOCTransaction.this.runOnWorkThread(next);
                            }
                        });
                    }
                });
            }
        } else {
            next.run();
        }
    }

    /**
     * All handler callbacks go through here, keeping them off the work thread.
     */
    protected void runOnUi(Runnable r) {
        this.uiHandler.post(r);
    }

    protected void runOnUi(Runnable r, int delay) {
        this.uiHandler.postDelayed(r, delay);
    }

    /**
     * Needs threadHandler, which exists only after start has prepared the work thread's Looper;
     * the single kernel run has no such thread, which is why readQPBOCPin calls next directly on
     * that path.
     */
    protected void runOnWorkThread(Runnable r) {
        this.threadHandler.post(r);
    }

    /**
     * Encodes with the charset named in the call; if the runtime rejects that name, the result is
     * null.
     */
    private byte[] gbk(String str) {
        try {
            return str.getBytes("");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Fills AppInitData from aidParam, then works out limit flags for card type 1. For Q_PURCHASE
     * or PURCHASE, an rf limit at or below the amount fails with 63757 before the kernel is
     * called: limit "100" with amount 100 gives 63757. A null limit converts to 0, so it counts as
     * reached for any non-negative amount.
     */
    protected int initApplication(AppInitData initData) {
        byte[] data_9f66;
        if (this.aidParam == null) {
            return 63746;
        }
        initData.setDDOL(getDDOL(this.aidParam));
        initData.setAppVersion(this.aidParam.getAppVerNo());
        initData.setPercent(this.aidParam.getPercent());
        initData.setLmt(gbk("" + bytesToInt(this.aidParam.getLmt())));
        initData.setMaxPercent(this.aidParam.getMaxPercent());
        initData.setTACDefault(this.aidParam.getTACDefault());
        initData.setTACDenial(this.aidParam.getTACDenial());
        initData.setTACOnline(this.aidParam.getTACOnline());
        initData.setTDOL(BytesUtil.hexString2Bytes(""));
        initData.setTransactionCategoryCode((byte) 82);
        initData.setRiskManageCheckFlag((byte) 2);
        if (getMerchantId() != null) {
            initData.setMerchantID(gbk(getMerchantId()));
        }
        if (getMerchantName() != null) {
            initData.setMerchantNameAndLocation(gbk(getMerchantName()));
        }
        if (getTerminalId() != null) {
            initData.setTerminalID(gbk(getTerminalId()));
        }
        if (getCardType() == 1) {
            if ((getTransType() == PURCHASE || getTransType() == Q_PURCHASE) && convertAmount(this.aidParam.getRfLimt()) <= getTransAmount()) {
                return 63757;
            }
            // Bit 0x40 of byte 4 is set when the CVM limit is at or below the amount, and bit 0x80
            // when the floor limit is below it. Example: CVM limit 500, floor 0, amount 500 sets
            // both bits, so byte 4 gains 0xC0. The QPBOC branches differ: queries, simple
            // processes and pre-auth set only the CDCVM bit, and the last branch also sets 0x80
            // when QPBOC force online is on.
            if (!isUseQPBOC()) {
                boolean needCVM = convertAmount(this.aidParam.getRfCVMLimt()) <= getTransAmount();
                boolean needOnlinePin = convertAmount(this.aidParam.getRfFloorLmt()) < getTransAmount();
                data_9f66 = BytesUtil.hexString2Bytes("");
                if (needCVM) {
                    data_9f66[4] = (byte) (data_9f66[4] | 64);
                }
                if (needOnlinePin) {
                    data_9f66[4] = (byte) (data_9f66[4] | 128);
                }
                this.emvLevel2.setData(data_9f66);
            } else if (getTransType() == Q_QUERY || getTransType() == SIMPLE_PROCESS || getTransType() == PRE_AUTH) {
                data_9f66 = BytesUtil.hexString2Bytes("");
                if (isNeedCDCVM()) {
                    data_9f66[5] = (byte) (data_9f66[5] | 64);
                }
                this.emvLevel2.setData(data_9f66);
            } else {
                boolean needCVM2 = convertAmount(this.aidParam.getRfCVMLimt()) <= getTransAmount();
                boolean needOnlinePin2 = convertAmount(this.aidParam.getRfFloorLmt()) < getTransAmount();
                data_9f66 = BytesUtil.hexString2Bytes("");
                if (needCVM2) {
                    data_9f66[4] = (byte) (data_9f66[4] | 64);
                }
                if (needOnlinePin2 || this.isQPBOCForceOnline) {
                    data_9f66[4] = (byte) (data_9f66[4] | 128);
                }
                if (isNeedCDCVM()) {
                    data_9f66[5] = (byte) (data_9f66[5] | 64);
                }
                this.emvLevel2.setData(data_9f66);
            }
            // Card type 1 passes the raw rf floor bytes. Other card types pass the parsed floor
            // limit re-encoded as a decimal string, and skip this when the AID has no floor limit.
            byte[] rfFloorLmtByte = this.aidParam.getRfFloorLmt();
            if (rfFloorLmtByte != null) {
                initData.setFloorLimit(rfFloorLmtByte);
            }
        } else {
            byte[] floorLmtByte = this.aidParam.getFloorLmt();
            if (floorLmtByte != null) {
                int floorLmt = bytesToInt(this.aidParam.getFloorLmt());
                initData.setFloorLimit(gbk("" + floorLmt));
            }
        }
        int ret = this.emvLevel2.initApplicationInfo(initData);
        if (ret != 0) {
            Log.e("Transaciton", "initApplicationInfo Ret=" + ret);
        }
        return ret;
    }

    /**
     * A fresh AppInitData for every attempt, so a re-entry after reselection starts from clean
     * values.
     */
    private void resetAppInitData() {
        this.appInitData = new AppInitData();
    }

    /**
     * Initialises the application, runs final select, reads the two card flags from the PDOL,
     * applies the EC rules, then sets capabilities, proc code and amounts and calls getProcOption.
     * When the kernel returns a candidate list at either stage, the chosen app re-enters this
     * method; after getProcOption the same StartAppData is passed back, so the setup in the
     * hasAppData block is skipped. Codes 0 and 97 from getProcOption continue to next.
     */
    protected void startApplication(StartAppData startAppData, final NextOperation next) {
        resetAppInitData();
        int ret = initApplication(getAppInitData());
        if (ret != 0) {
            // 63757 from the limit check is reported as it is; any other failure of
            // initApplication is reported as 63746.
            if (63757 == ret) {
                notifyError(ret);
                return;
            } else {
                notifyError(63746);
                return;
            }
        } else if (this.aidParam == null) {
            notifyError(63745);
            return;
        } else {
            // A failure to send the GM support setting is only logged; the run goes on.
            if (isSupportGM() && (ret = this.emvLevel2.setData(BytesUtil.hexString2Bytes(""))) != 0) {
                Log.w(TAG, String.format("set support sm fail ret=%02X", Integer.valueOf(ret)));
            }
            final List<CandidateAppInfo> candAppList = new ArrayList<>();
            final BytesBuffer pdol = new BytesBuffer();
            int ret2 = this.emvLevel2.finalSelect(getSelectAPPNo(), candAppList, pdol);
            final List<CandidateAppInfo> candAppListWithoutEP = filterEPAppInfo(candAppList);
            switch (ret2) {
                case 68:
                    notifyError(63748);
                    return;
                default:
                    // The kernel returned a candidate list, so an application has to be chosen
                    // again. QPBOC takes the first entry; otherwise the user picks. Either way the
                    // choice re-enters startApplication with a null StartAppData.
                    if (!candAppListWithoutEP.isEmpty()) {
                        PBOCTransaction.ApplicationSelectionHandler selectionHandler = new PBOCTransaction.ApplicationSelectionHandler() {
                            @Override
                            public void select(int index) {
                                UnionPayPBOCTransaction.this.runOnWorkThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnionPayPBOCTransaction.this.candidateAppInfo = candAppListWithoutEP.get(index - 1);
                                        UnionPayPBOCTransaction.this.appNo = UnionPayPBOCTransaction.this.indexOfCandidateAppList(UnionPayPBOCTransaction.this.candidateAppInfo, candAppList);
                                        UnionPayPBOCTransaction.this.aidParam = AidParameterManager.getInstance().find(candAppListWithoutEP.get(index - 1).getAID()).clone();
                                        UnionPayPBOCTransaction.this.startApplication(null, next);
                                    }
                                });
                            }
                        };
                        if (isUseQPBOC()) {
                            selectionHandler.select(1);
                            return;
                        } else {
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    UnionPayPBOCTransaction.this.handler.onSelectApplication(candAppListWithoutEP, selectionHandler);
                                }
                            });
                            return;
                        }
                    } else if (ret2 != 0) {
                        // A failed final select gives 63745, except for a QPBOC simple process
                        // with an empty PDOL, which gives 63746.
                        if (getTransType() != SIMPLE_PROCESS || !isUseQPBOC() || (pdol != null && pdol.getData() != null && pdol.getData().length != 0)) {
                            notifyError(63745);
                            return;
                        } else {
                            notifyError(63746);
                            return;
                        }
                    } else {
                        // The PDOL is searched for one two-byte tag that marks a QPBOC card and,
                        // only when that tag is absent, for another that marks an EC card, so at
                        // most one of the two flags is set.
                        if (pdol.getData() != null) {
                            this.isQPBOCCard = pdol.contains(new byte[]{-97, 102});
                            if (!this.isQPBOCCard) {
                                this.isECCard = pdol.contains(new byte[]{-97, 122});
                            }
                            // Rejections in order: a QPBOC simple process on a non-QPBOC card
                            // gives 63746, an EC-only transaction on a card with neither flag
                            // gives 63749, and a pure EC AID outside loading without EC support
                            // gives 63750.
                            if (isUseQPBOC() && getTransType() == SIMPLE_PROCESS && !this.isQPBOCCard) {
                                notifyError(63746);
                                return;
                            } else if (this.isECTransaction && !this.isECCard && !this.isQPBOCCard) {
                                notifyError(63749);
                                return;
                            } else if (getTransCategory() != 2 && isPurelyEC() && !isSupportEC()) {
                                notifyError(63750);
                                return;
                            } else if (getTransCategory() == 1) {
                                if (this.isECCard && isPurelyEC() && convertAmount(this.aidParam.getEcLimt()) <= getTransAmount()) {
                                    notifyError(63751);
                                    return;
                                }
                                if (this.isQPBOCCard) {
                                    this.isECTransaction = true;
                                } else if (isSupportEC() && this.isECCard) {
                                    this.isECTransaction = true;
                                }
                            }
                            // Load check: the card's limit and balance are parsed as decimal
                            // digits of their hex form. Example: limit bytes 00 00 01 00 00 read
                            // as 10000; with a balance of 9500 and an amount of 600 the total is
                            // 10100, which gives 63761. If the limit cannot be read, the check is
                            // skipped.
                            if (getTransCategory() == 2 && this.checkBalanceLimitEnabled && getTransType() != EC_LOAD_CASH_VOID) {
                                BytesBuffer balanceLimitBuffer = new BytesBuffer();
                                if (this.emvLevel2.getDataFromCard("", balanceLimitBuffer) == 0) {
                                    String balanceLimit = balanceLimitBuffer.toHexString();
                                    this.icTransactionData.put("BALANCE_LIMIT", balanceLimit);
                                    if (!readECBalance()) {
                                        notifyError(63746);
                                        return;
                                    } else if (getTransAmount() + Long.parseLong(this.icTransactionData.get("BALANCE")) > Long.parseLong(balanceLimit)) {
                                        notifyError(63761);
                                        return;
                                    }
                                }
                            }
                            // For categories 1 and 2, PBOC-first mode turns EC off unless the AID
                            // is pure EC or the type is Q_PURCHASE; otherwise setECParam must
                            // succeed or the run fails with 63752. Every other category turns EC
                            // off.
                            if (getTransCategory() == 1 || getTransCategory() == 2) {
                                if (!isPurelyEC() && isSupportPBOCFirst() && getTransType() != Q_PURCHASE) {
                                    this.isECTransaction = false;
                                } else if (!setECParam()) {
                                    notifyError(63752);
                                    return;
                                }
                            } else {
                                this.isECTransaction = false;
                            }
                        } else if (isUseQPBOC() && getTransType() == SIMPLE_PROCESS) {
                            notifyError(63746);
                            return;
                        }
                        // Checked again because the category 1 rules above may have turned on EC
                        // handling.
                        if (this.isECTransaction && !this.isECCard && !this.isQPBOCCard) {
                            notifyError(63749);
                            return;
                        }
                        // quitOnCheckECBalance is evaluated only when no PAN read is needed and
                        // final select returned 0; for EC_BALANCE it reports the balance and ends
                        // the run here. When a PAN read is needed, the balance query instead goes
                        // through getProcOption and quits afterwards.
                        if (this.needReadPanOnECBalance || ret2 != 0 || !quitOnCheckECBalance()) {
                            readCurrency();
                            StartAppData appData = startAppData == null ? new StartAppData() : startAppData;
                            boolean hasAppData = startAppData != null;
                            if (!hasAppData) {
                                int ret3 = this.emvLevel2.setData(BytesUtil.hexString2Bytes("" + String.format("", Byte.valueOf(EmvConfig.getTerminalConfig().getTmType()))));
                                if (ret3 != 0) {
                                    Log.e("Transaciton", "" + ret3);
                                    notifyError(63746);
                                    return;
                                }
                                // Starts from the custom capability hex or a clone of the default.
                                // When the AID's first capability byte is 0, bit 0x40 of byte 1 is
                                // cleared: 0xE0 becomes 0xA0.
                                this.currentTmCap = !TextUtils.isEmpty(getCustomTerminalCap()) ? BytesUtil.hexString2Bytes(getCustomTerminalCap()) : this.defaultTmCap.clone();
                                String strBuffer = "";
                                if (this.aidParam.getTmCap() != null && this.aidParam.getTmCap()[0] == 0) {
                                    this.currentTmCap[1] = (byte) (this.currentTmCap[1] & -65);
                                }
                                String strBuffer2 = strBuffer + BytesUtil.bytes2HexString(this.currentTmCap);
                                int ret4 = this.emvLevel2.setData(BytesUtil.hexString2Bytes(strBuffer2));
                                if (ret4 != 0) {
                                    Log.e("Transaciton", "" + ret4);
                                    notifyError(63746);
                                    return;
                                }
                                String strBuffer3 = "" + getProcCode();
                                int ret5 = this.emvLevel2.setData(BytesUtil.hexString2Bytes(strBuffer3));
                                if (ret5 != 0) {
                                    Log.e("Transaciton", "" + ret5);
                                    notifyError(63746);
                                    return;
                                }
                                // The first byte of the proc code parsed as hex is the transaction
                                // type, so "31" gives 0x31 and "00" gives 0x00.
                                byte procCodeByte = BytesUtil.hexString2Bytes(getProcCode())[0];
                                appData.setTransType(procCodeByte);
                                appData.setAuthAmount(getTransAmount());
                                appData.setOtherAmount(getOtherAmount());
                            }
                            // A single Date instance feeds both the date and the time fields, so
                            // they describe the same moment; DATE is stored because getResultTLV
                            // encodes it later.
                            Date currentTime = new Date();
                            SimpleDateFormat formatter = new SimpleDateFormat("");
                            String transactionDate = new String(formatter.format(currentTime));
                            String date = formatter.format(currentTime);
                            this.icTransactionData.put("DATE", date);
                            appData.setDate(BytesUtil.hexString2Bytes(date));
                            SimpleDateFormat formatter2 = new SimpleDateFormat("");
                            String transactionTime = new String(formatter2.format(currentTime));
                            appData.setTime(BytesUtil.hexString2Bytes(formatter2.format(currentTime)));
                            setTransactionTime(transactionDate + transactionTime);
                            candAppList.clear();
                            int ret6 = this.emvLevel2.getProcOption(this.appNo, appData, candAppList);
                            // For EC_BALANCE, codes 0, 97 and 98 end the run with the balance
                            // result instead of continuing.
                            if ((ret6 == 0 || ret6 == 98 || ret6 == 97) && quitOnCheckECBalance()) {
                                return;
                            }
                            Log.d("UnionPayPBOCTransaction", " get proc option = " + String.format("", Integer.valueOf(ret6)));
                            final List<CandidateAppInfo> candAppListWithoutEP2 = filterEPAppInfo(candAppList);
                            if (!candAppListWithoutEP2.isEmpty()) {
                                PBOCTransaction.ApplicationSelectionHandler selectionHandler2 = new PBOCTransaction.ApplicationSelectionHandler() {
                                    @Override
                                    public void select(int index) {
                                        UnionPayPBOCTransaction.this.runOnWorkThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                UnionPayPBOCTransaction.this.candidateAppInfo = candAppListWithoutEP2.get(index - 1);
                                                UnionPayPBOCTransaction.this.appNo = UnionPayPBOCTransaction.this.indexOfCandidateAppList(UnionPayPBOCTransaction.this.candidateAppInfo, candAppList);
                                                UnionPayPBOCTransaction.this.aidParam = AidParameterManager.getInstance().find(candAppListWithoutEP2.get(index - 1).getAID()).clone();
                                                UnionPayPBOCTransaction.this.startApplication(appData, next);
                                            }
                                        });
                                    }
                                };
                                if (isUseQPBOC()) {
                                    selectionHandler2.select(1);
                                    return;
                                } else {
                                    runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            UnionPayPBOCTransaction.this.handler.onSelectApplication(candAppListWithoutEP2, selectionHandler2);
                                        }
                                    });
                                    return;
                                }
                            } else if (ret6 == 0 || ret6 == 97) {
                                BytesBuffer data = new BytesBuffer();
                                if (this.emvLevel2.getAppData("", data) == 0) {
                                    this.candidateAppInfo.setAPN(data.getData());
                                }
                                if (this.emvLevel2.getAppData("", data) == 0) {
                                    this.candidateAppInfo.setAppLabel(data.getData());
                                }
                                if (getTransCategory() == 2 && getCardType() == 1) {
                                    this.emvLevel2.setKernKind(64);
                                }
                                next.run();
                                return;
                            } else if (ret6 != 96 || (getTransType() == SIMPLE_PROCESS && isUseQPBOC())) {
                                if (handleQPBOCResult(ret6)) {
                                    return;
                                }
                                notifyError(63746);
                                return;
                            } else {
                                readECBalance();
                                notifyError(64259);
                                return;
                            }
                        }
                        return;
                    }
            }
        }
    }

    /**
     * Acts only for EC_BALANCE. It stores the balance and, when track 2 can be read, the PAN,
     * expiry and track, then reports success; returning true tells the caller the run has already
     * ended.
     */
    private boolean quitOnCheckECBalance() {
        if (getTransType() != EC_BALANCE) {
            return false;
        }
        readECBalance();
        if (readTrack2()) {
            this.icTransactionData.put("", getPanFromTrack2());
            this.icTransactionData.put("EXPIRED_DATE", this.expiredDate);
            this.icTransactionData.put("TRACK2", this.track2);
        }
        outputKernLog();
        notifyFinish();
        return true;
    }

    /**
     * Stores the primary and secondary currency when the card has them; returns false only when
     * neither value was stored, before or now.
     */
    private boolean readCurrency() {
        BytesBuffer currency = new BytesBuffer();
        BytesBuffer sec_currency = new BytesBuffer();
        if (this.emvLevel2.getDataFromCard("", currency) == 0) {
            this.icTransactionData.put("CURRENCY", "" + BytesUtil.bytes2HexString(currency.getData()));
        }
        if (this.emvLevel2.getDataFromCard("", sec_currency) == 0) {
            this.icTransactionData.put("SEC_CURRENCY", "" + BytesUtil.bytes2HexString(sec_currency.getData()));
        }
        if (TextUtils.isEmpty(this.icTransactionData.get("CURRENCY")) && TextUtils.isEmpty(this.icTransactionData.get("SEC_CURRENCY"))) {
            return false;
        }
        return true;
    }

    /**
     * Without EC support or EC mode, EC is turned off and a fixed setting is sent. For category 1,
     * the EC limit is compared with the amount: limit text "10000" with amount 10000 fails the
     * strict test, so "00" is sent instead of "01". Other categories turn EC off and send nothing.
     */
    protected boolean setECParam() {
        if (!isSupportEC() || !this.isECTransaction) {
            this.isECTransaction = false;
            if (this.emvLevel2.setData(BytesUtil.hexString2Bytes("")) == 0) {
                return true;
            }
            return false;
        }
        boolean ret = true;
        if (getTransCategory() == 1) {
            String ecLimit = StringUtil.fromGBK(this.aidParam.getEcLimt());
            boolean isLimitOk = Long.parseLong(ecLimit) > getTransAmount();
            ret = this.emvLevel2.setData(BytesUtil.hexString2Bytes("" + (this.isECTransaction && isLimitOk ? "01" : "00"))) == 0;
            if (!ret) {
                return false;
            }
        } else {
            this.isECTransaction = false;
        }
        return ret;
    }

    /**
     * Returns true when the action ended the run, false for codes it does not handle, so the
     * caller continues. Q_QUERY treats 97 as 98, and a QPBOC simple process treats 96 and 97 as
     * 98. Code 99 switches the type to PURCHASE before reporting 64261, so the category becomes 1.
     */
    protected boolean handleQPBOCResult(int action) {
        if (getTransType() == Q_QUERY && action == 97) {
            action = 98;
        }
        if (getTransType() == SIMPLE_PROCESS && isUseQPBOC() && (action == 96 || action == 97)) {
            action = 98;
        }
        switch (action) {
            case 96:
                readECBalance();
                readCardInfoForQPBOC();
                notifyError(64258);
                return true;
            case 97:
                // The amount read from the kernel is parsed as decimal digits of its hex form and
                // stored as TCAmount only when it differs from transAmount.
                BytesBuffer TCAmount = new BytesBuffer();
                if (this.emvLevel2.getAppData("", TCAmount) == 0 && getTransAmount() != Long.parseLong(TCAmount.toHexString())) {
                    this.icTransactionData.put("TCAmount", TCAmount.toHexString());
                }
                readECBalance();
                notifyError(64260);
                return true;
            // Code 98: a pure EC transaction fails with 63756, missing track data fails with
            // 64259, and otherwise the ARQC TLV is built, given a CID TLV from the issuer data
            // when missing, stored, and reported as 64257, optionally after the user confirms the
            // card data on the UI thread.
            case 98:
                readECBalance();
                if (this.isECTransaction && isPurelyEC()) {
                    notifyError(63756);
                    return true;
                } else if (!readCardInfoForQPBOC()) {
                    notifyError(64259);
                    return true;
                } else {
                    String tlv = getARQCTLV();
                    if (tlv == null) {
                        notifyError(64259);
                        return true;
                    }
                    TLVDataList tlvList = TLVDataList.fromBinary(tlv);
                    if (!tlvList.contains("")) {
                        tlv = tlv + getCIDFrom9F10();
                    }
                    this.icTransactionData.put("", tlv);
                    final String str = tlv;
                    NextOperation operation = new NextOperation() {
                        @Override
                        public void run() {
                            UnionPayPBOCTransaction.this.handler.confirmCardInfo(UnionPayPBOCTransaction.this.icTransactionData.get(""), UnionPayPBOCTransaction.this.icTransactionData.get("CARD_SN"), UnionPayPBOCTransaction.this.icTransactionData.get("EXPIRED_DATE"), new PBOCTransaction.CardInfoConfirmHandler() {
                                @Override
                                public void confirm() {
                                    UnionPayPBOCTransaction.this.notifyQpbocArqc(str);
                                }
                            });
                        }
                    };
                    if (isNeedConfrimCardInfoForQpboc()) {
                        runOnUi(operation);
                        return true;
                    }
                    notifyQpbocArqc(str);
                    return true;
                }
            case 99:
                setTransType(PURCHASE);
                notifyError(64261);
                return true;
            default:
                return false;
        }
    }

    /**
     * A simple process reports the TLV at once; other types first go through readQPBOCPin, which
     * may show a PIN prompt.
     */
    private void notifyQpbocArqc(final String tlv) {
        if (getTransType() == SIMPLE_PROCESS) {
            notifyError(64257, tlv);
        } else {
            readQPBOCPin(new NextOperation() {
                @Override
                public void run() {
                    UnionPayPBOCTransaction.this.notifyError(64257, tlv);
                }
            });
        }
    }

    /**
     * Track 2 is required, and the PAN and expiry come from it, so a missing separator or a short
     * track returns false. The card serial is stored only when the kernel returns it.
     */
    protected boolean readCardInfoForQPBOC() {
        BytesBuffer data = new BytesBuffer();
        int ret = this.emvLevel2.getAppData("", data);
        if (ret == 0) {
            this.icTransactionData.put("CARD_SN", data.toHexString());
        }
        if (!readTrack2()) {
            return false;
        }
        this.icTransactionData.put("TRACK2", this.track2);
        this.pan = getPanFromTrack2();
        if (this.pan == null) {
            return false;
        }
        this.icTransactionData.put("", this.pan);
        this.expiredDate = getExpiredDateFromTrack2();
        if (this.expiredDate == null) {
            return false;
        }
        this.icTransactionData.put("EXPIRED_DATE", this.expiredDate);
        checkCandidateAppInfo();
        this.icTransactionData.put("APP_LABEL", BytesUtil.bytes2HexString(this.candidateAppInfo.getAppLabel()));
        this.icTransactionData.put("", BytesUtil.bytes2HexString(this.candidateAppInfo.getAPN()));
        return true;
    }

    /**
     * Fills only empty fields, so values already present are kept. candidateAppInfo must be set
     * before this call.
     */
    private void checkCandidateAppInfo() {
        BytesBuffer data = new BytesBuffer();
        if (this.candidateAppInfo.getAPN().length == 0 && this.emvLevel2.getAppData("", data) == 0) {
            this.candidateAppInfo.setAPN(data.getData());
        }
        if (this.candidateAppInfo.getAppLabel().length == 0 && this.emvLevel2.getAppData("", data) == 0) {
            this.candidateAppInfo.setAppLabel(data.getData());
        }
    }

    /**
     * Without the kernel value for that tag, the PIN prompt is skipped. Confirm and cancel both
     * continue the same way, and the entered bytes are not used here. The single kernel run has no
     * work thread, so it continues on the UI thread; the step chain resumes on its work thread.
     */
    protected boolean readQPBOCPin(final NextOperation next) {
        BytesBuffer data = new BytesBuffer();
        int ret = this.emvLevel2.getAppData("", data);
        if (ret != 0) {
            next.run();
            return true;
        } else if (this.useInnerQPBOC) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    UnionPayPBOCTransaction.this.handler.cardHolderValidateOnlinePin(new PBOCTransaction.PinConfirmHandler() {
                        @Override
                        public void confirm(byte[] pin) {
                            next.run();
                        }

                        @Override
                        public void cancel() {
                            next.run();
                        }
                    });
                }
            });
            return true;
        } else {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    UnionPayPBOCTransaction.this.handler.cardHolderValidateOnlinePin(new PBOCTransaction.PinConfirmHandler() {
                        @Override
                        public void confirm(byte[] pin) {
                            UnionPayPBOCTransaction.this.runOnWorkThread(next);
                        }

                        @Override
                        public void cancel() {
                            UnionPayPBOCTransaction.this.runOnWorkThread(next);
                        }
                    });
                }
            });
            return true;
        }
    }

    /**
     * Reads GBK digits as a number: null gives 0, a value that fits in an int is returned as it
     * is, and anything larger gives Integer.MAX_VALUE. Example: "3000000000" fails
     * Integer.parseInt, which leaves iAmt at 0, so 2147483647 is returned. Text that is not a
     * number makes Long.parseLong throw.
     */
    protected long convertAmount(byte[] amt) {
        if (amt == null) {
            return 0L;
        }
        long lAmt = Long.parseLong(StringUtil.fromGBK(amt));
        int iAmt = 0;
        try {
            iAmt = Integer.parseInt(StringUtil.fromGBK(amt));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (lAmt == iAmt) {
            return lAmt;
        }
        return 2147483647L;
    }

    /**
     * True only for category 1 with a pure EC AID on a card flagged EC.
     */
    protected boolean isPurelyECPurchase() {
        if (getTransCategory() != 1 || !isPurelyEC() || !this.isECCard) {
            return false;
        }
        return true;
    }

    /**
     * Exact byte match of the selected AID; candidateAppInfo must not be null.
     */
    protected boolean isPurelyEC() {
        return Arrays.equals(PURELY_EC_AID, this.candidateAppInfo.getAID());
    }

    /**
     * First byte of the kernel value read as unsigned (0 to 255); -1 when the read fails or the
     * value is empty.
     */
    protected int getPublicKeyIndex() {
        BytesBuffer data = new BytesBuffer();
        if (this.emvLevel2.getAppData("", data) != 0) {
            return -1;
        }
        if (data.getData() == null || data.getData().length == 0) {
            return -1;
        }
        return data.getData()[0] & 0xFF;
    }

    /**
     * EC_BALANCE tries both balance slots first. Otherwise the balance comes from app data under
     * QPBOC or from getECBalance, and its hex digits are parsed as decimal. For a category 1 EC
     * transaction without QPBOC, BALANCE is taken from the issuer data instead of this value.
     */
    public boolean readECBalance() {
        int ret;
        if (getTransType() == EC_BALANCE && readDoubleBalance()) {
            return true;
        }
        BytesBuffer balance = new BytesBuffer();
        if (isUseQPBOC()) {
            ret = this.emvLevel2.getAppData("", balance);
        } else {
            ret = this.emvLevel2.getECBalance(balance);
        }
        if (ret != 0) {
            Log.d("UnionPayPBOCTransaction", "---- read ec balance error ----");
            return false;
        }
        this.ecBalance = Long.parseLong(balance.toHexString());
        if (getTransCategory() != 1 || isUseQPBOC() || !isECTransaction()) {
            this.icTransactionData.put("BALANCE", "" + this.ecBalance);
        } else {
            readIssAppData();
        }
        return true;
    }

    /**
     * Reads the primary and secondary currency with their balances, each pair only when both reads
     * succeed. When no primary currency is stored, the secondary balance and currency take its
     * place in BALANCE, CURRENCY and ecBalance. Returns false only if neither currency is stored.
     */
    public boolean readDoubleBalance() {
        long ecBalance = 0;
        long sec_ecBalance = 0;
        BytesBuffer balance = new BytesBuffer();
        BytesBuffer sec_balance = new BytesBuffer();
        BytesBuffer currency = new BytesBuffer();
        BytesBuffer sec_currency = new BytesBuffer();
        if (this.emvLevel2.getDataFromCard("", currency) == 0 && this.emvLevel2.getDataFromCard("", balance) == 0) {
            ecBalance = Long.parseLong(BytesUtil.bytes2HexString(balance.getData()));
            this.icTransactionData.put("CURRENCY", "" + BytesUtil.bytes2HexString(currency.getData()));
            this.icTransactionData.put("BALANCE", "" + ecBalance);
            this.ecBalance = ecBalance;
        }
        if (this.emvLevel2.getDataFromCard("", sec_currency) == 0 && this.emvLevel2.getDataFromCard("", sec_balance) == 0) {
            sec_ecBalance = Long.parseLong(BytesUtil.bytes2HexString(sec_balance.getData()));
            this.icTransactionData.put("SEC_CURRENCY", "" + BytesUtil.bytes2HexString(sec_currency.getData()));
            this.icTransactionData.put("SEC_BALANCE", "" + sec_ecBalance);
        }
        if (this.icTransactionData.get("CURRENCY") == null && this.icTransactionData.get("SEC_CURRENCY") == null) {
            return false;
        }
        if (this.icTransactionData.get("CURRENCY") == null) {
            this.icTransactionData.put("BALANCE", "" + sec_ecBalance);
            this.icTransactionData.put("CURRENCY", "" + BytesUtil.bytes2HexString(sec_currency.getData()));
            this.ecBalance = sec_ecBalance;
            return true;
        }
        return true;
    }

    /**
     * Stores the track as hex text; false means the kernel did not return it.
     */
    protected boolean readTrack2() {
        BytesBuffer track2 = new BytesBuffer();
        if (this.emvLevel2.getAppData("", track2) != 0) {
            Log.d("UnionPayPBOCTransaction", "---- read track2 error ----");
            return false;
        }
        this.track2 = track2.toHexString();
        if (this.track2.endsWith("")) {
            this.track2 = this.track2.substring(0, this.track2.length() - 1);
        }
        return true;
    }

    /**
     * The PAN is the run of digits before the first non-digit. Example: "1234567890123456D2512101"
     * gives "1234567890123456". A track that is all digits, or a null track, gives null.
     */
    protected String getPanFromTrack2() {
        if (this.track2 != null) {
            for (int i = 0; i < this.track2.length(); i++) {
                if (this.track2.charAt(i) < '0' || this.track2.charAt(i) > '9') {
                    return this.track2.substring(0, i);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The four characters after the first non-digit. For the example above this is "2512". When
     * fewer than four characters follow the separator, the result is null.
     */
    protected String getExpiredDateFromTrack2() {
        if (this.track2 != null) {
            for (int i = 0; i < this.track2.length(); i++) {
                if (this.track2.charAt(i) < '0' || this.track2.charAt(i) > '9') {
                    if (i + 5 > this.track2.length()) {
                        return null;
                    }
                    return this.track2.substring(i + 1, i + 5);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Overwrites expiredDate with the kernel's value, so readAppData replaces the expiry parsed
     * from the record.
     */
    protected boolean readExpiredDate() {
        BytesBuffer buffer = new BytesBuffer();
        if (this.emvLevel2.getAppData("", buffer) != 0) {
            Log.d("UnionPayPBOCTransaction", "---- read expired date error ----");
            return false;
        }
        this.expiredDate = buffer.toHexString();
        return true;
    }

    /**
     * The key id combines the first 5 AID bytes with the index from getPublicKeyIndex. Kernel keys
     * are cleared even when no key is found. Without an index it returns false; with no matching
     * key it returns true; otherwise it returns true if either the standard or the GM key was set.
     */
    protected boolean loadCAPKey() {
        int keyIndex = getPublicKeyIndex();
        if (keyIndex == -1) {
            this.emvLevel2.delAllCAPKey();
            return false;
        }
        byte[] publicKeyId = PublicKeyParameterManager.makeParameterId(BytesUtil.subBytes(this.candidateAppInfo.getAID(), 0, 5), (byte) (keyIndex & 255));
        this.icTransactionData.put("CAP_INDEX", String.valueOf(keyIndex));
        this.icTransactionData.put("", BytesUtil.bytes2HexString(BytesUtil.subBytes(this.candidateAppInfo.getAID(), 0, 5)));
        PublicKeyInfo info = PublicKeyParameterManager.getInstance().find(publicKeyId);
        Log.i(TAG, "" + BytesUtil.bytes2HexString(publicKeyId));
        GMPublicKeyInfo gmPublicKeyInfo = null;
        if (isSupportGM()) {
            gmPublicKeyInfo = GMPublicKeyParameterManager.getInstance().find(publicKeyId);
        }
        this.emvLevel2.delAllCAPKey();
        if (info == null && gmPublicKeyInfo == null) {
            return true;
        }
        boolean isLoadCAPKeySuccessful = false;
        if (info != null) {
            isLoadCAPKeySuccessful = this.emvLevel2.setCAPKey(info) == 0;
        }
        if (gmPublicKeyInfo != null) {
            isLoadCAPKeySuccessful |= this.emvLevel2.setCAPKeyGM(gmPublicKeyInfo) == 0;
        }
        return isLoadCAPKeySuccessful;
    }

    /**
     * The record holds three length-prefixed fields: card number, card serial, expiry. For
     * Q_PURCHASE, kernel code 113 is handled as QPBOC action 96. The layout is checked before any
     * length byte is used as an index, so a short or malformed record fails with 63746 instead of
     * reading out of bounds.
     */
    protected void readAppData(final NextOperation next) {
        BytesBuffer appData = new BytesBuffer();
        int ret = this.emvLevel2.readAppData(appData);
        boolean isQPBOCAAC = getTransType() == Q_PURCHASE && ret == 113;
        if (isQPBOCAAC) {
            handleQPBOCResult(96);
        } else if (ret != 0) {
            Log.e("Transaciton", "readAppData Ret=" + ret);
            notifyError(63746);
        } else {
            if (!isAppDataLayoutValid(appData.getData())) {
                Log.e("Transaciton", "readAppData invalid data length");
                notifyError(63746);
                return;
            }
            int cardLen = appData.getData()[0];
            int cardSnLen = appData.getData()[cardLen + 1];
            int expiredDateLen = appData.getData()[cardLen + 1 + cardSnLen + 1];
            String cardNum = cardLen == 0 ? null : appData.subBytes(1, cardLen).toHexString();
            if (cardNum != null && cardNum.endsWith("")) {
                cardNum = cardNum.substring(0, cardNum.length() - 1);
            }
            // The card-bin check here applies only to EC transactions.
            if (this.isECTransaction && CardBinManager.getInstance().hasCard(cardNum)) {
                notifyError(63758);
                return;
            }
            final String cardSn = appData.subBytes(1 + cardLen + 1, cardSnLen).toHexString();
            final String expiredDate = appData.subBytes(1 + cardLen + 1 + cardSnLen + 1, expiredDateLen).toHexString();
            this.icTransactionData.put("", cardNum);
            this.icTransactionData.put("EXPIRED_DATE", expiredDate);
            this.icTransactionData.put("CARD_SN", cardSn);
            // Further reads in order: the EC balance for EC cards outside loading, then track 2,
            // then the expiry. Any failure gives 63746. The track PAN must match the record's card
            // number, or the run fails with 63753; an empty card number takes the track PAN.
            if (this.isECCard && getTransCategory() != 2 && !readECBalance()) {
                notifyError(63746);
            } else if (!readTrack2()) {
                notifyError(63746);
            } else if (!readExpiredDate()) {
                notifyError(63746);
            } else {
                String trackPan = getPanFromTrack2();
                if (trackPan == null) {
                    notifyError(63746);
                    return;
                }
                if (cardNum == null) {
                    cardNum = trackPan;
                } else if (!trackPan.equals(cardNum)) {
                    notifyError(63753);
                    return;
                }
                this.icTransactionData.put("TRACK2", this.track2);
                this.pan = cardNum;
                final String cardNumFinal = cardNum;
                // QPBOC skips the confirmation dialog. After confirmation, category 4 and simple
                // processes end with success; other types resume the chain on the work thread. A
                // simple process with DDA enabled runs offline authentication before showing the
                // dialog.
                if (isUseQPBOC()) {
                    next.run();
                    return;
                }
                final NextOperation operation = new NextOperation() {
                    @Override
                    public void run() {
                        UnionPayPBOCTransaction.this.handler.confirmCardInfo(cardNumFinal, cardSn, expiredDate, new PBOCTransaction.CardInfoConfirmHandler() {
                            @Override
                            public void confirm() {
                                if (UnionPayPBOCTransaction.this.getTransCategory() == 4 || UnionPayPBOCTransaction.this.getTransType() == SIMPLE_PROCESS) {
                                    UnionPayPBOCTransaction.this.notifyFinish();
                                } else {
                                    UnionPayPBOCTransaction.this.runOnWorkThread(next);
                                }
                            }
                        });
                    }
                };
                if (getTransType() != SIMPLE_PROCESS || !this.needDDAForSimpleProcess) {
                    runOnUi(operation);
                } else {
                    offlineDataAuth(new NextOperation() {
                        @Override
                        public void run() {
                            UnionPayPBOCTransaction.this.runOnUi(operation);
                        }
                    });
                }
            }
        }
    }

    /**
     * Walks the three length-prefixed fields. Lengths are signed bytes, so values of 128 and above
     * read as negative and are rejected. Example: {2,a,b,1,c,0} passes; {3,a} fails because the
     * field would run past the end.
     */
    private boolean isAppDataLayoutValid(byte[] raw) {
        if (raw == null) {
            return false;
        }
        int pos = 0;
        for (int field = 0; field < 3; field++) {
            if (pos >= raw.length) {
                return false;
            }
            int len = raw[pos];
            if (len < 0 || pos + 1 + len > raw.length) {
                return false;
            }
            pos += 1 + len;
        }
        return true;
    }

    /**
     * Category 4 ends with success and the two cash-load types skip verification. Every other type
     * runs the kernel check with a 256-byte buffer for its prompt data, and EC_LOAD and EC_LOAD_U
     * continue whatever the result.
     */
    protected void cardHolderValidate(NextOperation next) {
        if (getTransCategory() == 4) {
            notifyFinish();
        } else if (getTransType() == EC_LOAD_CASH || getTransType() == EC_LOAD_CASH_VOID) {
            next.run();
        } else {
            this.emvLevel2.setKernelOption(2, 1);
            BytesBuffer validData = new BytesBuffer();
            validData.setData(new byte[256]);
            int ret = this.emvLevel2.cardHolderValidate(0, 0, validData);
            if (getTransType() == EC_LOAD_U) {
                next.run();
            } else if (getTransType() == EC_LOAD) {
                next.run();
            } else {
                handleCardHolderValidateResult(ret, validData, next);
            }
        }
    }

    /**
     * Loops through the handler until the kernel returns 0 or an error. Code 1 asks for an online
     * PIN, 2 for an offline PIN (the first buffer byte goes to the handler), and 5 for certificate
     * confirmation. Each answer is sent back to the kernel on the work thread with flag 1 to
     * confirm, 0 to cancel or 2 for a certificate mismatch, and the new result goes through this
     * method again. Other codes fail with 63754.
     */
    protected void handleCardHolderValidateResult(final int ret, final BytesBuffer validData, final NextOperation next) {
        switch (ret) {
            case 0:
                next.run();
                return;
            case 1:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        UnionPayPBOCTransaction.this.handler.cardHolderValidateOnlinePin(new PBOCTransaction.PinConfirmHandler() {
                            @Override
                            public void confirm(byte[] pin) {
                                UnionPayPBOCTransaction.this.runOnWorkThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnionPayPBOCTransaction.this.handleCardHolderValidateResult(UnionPayPBOCTransaction.this.emvLevel2.cardHolderValidate(ret, 1, null), validData, next);
                                    }
                                });
                            }

                            @Override
                            public void cancel() {
                                UnionPayPBOCTransaction.this.runOnWorkThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        validData.setData(new byte[256]);
                                        UnionPayPBOCTransaction.this.handleCardHolderValidateResult(UnionPayPBOCTransaction.this.emvLevel2.cardHolderValidate(ret, 0, validData), validData, next);
                                    }
                                });
                            }
                        });
                    }
                });
                return;
            case 2:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        UnionPayPBOCTransaction.this.handler.cardHolderValidateOfflinePin(validData.getData()[0], new PBOCTransaction.PinConfirmHandler() {
                            @Override
                            public void confirm(byte[] pin) {
                                UnionPayPBOCTransaction.this.runOnWorkThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        validData.setData(pin);
                                        UnionPayPBOCTransaction.this.handleCardHolderValidateResult(UnionPayPBOCTransaction.this.emvLevel2.cardHolderValidate(ret, 1, validData), validData, next);
                                    }
                                });
                            }

                            @Override
                            public void cancel() {
                                UnionPayPBOCTransaction.this.runOnWorkThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        validData.setData(new byte[256]);
                                        UnionPayPBOCTransaction.this.handleCardHolderValidateResult(UnionPayPBOCTransaction.this.emvLevel2.cardHolderValidate(ret, 0, validData), validData, next);
                                    }
                                });
                            }
                        });
                    }
                });
                return;
            case 3:
            case 4:
            default:
                Log.e("Transaciton", "CardHolderValidate Ret=" + ret);
                notifyError(63754);
                return;
            case 5:
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        UnionPayPBOCTransaction.this.cardHolderValidateCert(validData, new PBOCTransaction.CertInfoConfirmHandler() {
                            @Override
                            public void notmatch() {
                                UnionPayPBOCTransaction.this.runOnWorkThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        validData.setData(new byte[256]);
                                        UnionPayPBOCTransaction.this.handleCardHolderValidateResult(UnionPayPBOCTransaction.this.emvLevel2.cardHolderValidate(ret, 2, validData), validData, next);
                                    }
                                });
                            }

                            @Override
                            public void confirm() {
                                UnionPayPBOCTransaction.this.runOnWorkThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnionPayPBOCTransaction.this.handleCardHolderValidateResult(UnionPayPBOCTransaction.this.emvLevel2.cardHolderValidate(ret, 1, null), validData, next);
                                    }
                                });
                            }

                            @Override
                            public void cancel() {
                                UnionPayPBOCTransaction.this.runOnWorkThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        validData.setData(new byte[256]);
                                        UnionPayPBOCTransaction.this.handleCardHolderValidateResult(UnionPayPBOCTransaction.this.emvLevel2.cardHolderValidate(ret, 0, validData), validData, next);
                                    }
                                });
                            }
                        });
                    }
                });
                return;
        }
    }

    /**
     * Either kernel check failing gives 63746; both must pass before cardholder verification.
     */
    protected void processRestrictAndTerminalRisk(NextOperation next) {
        EMVL2.ProcessRestrict cRetStatus = new EMVL2.ProcessRestrict();
        if (this.emvLevel2.processRestrict(cRetStatus) != 0) {
            notifyError(63746);
            return;
        }
        EMVL2.RiskResult result = new EMVL2.RiskResult();
        if (this.emvLevel2.terminalRiskManage(false, 0, result) != 0) {
            notifyError(63746);
        } else {
            next.run();
        }
    }

    /**
     * Only category 1 without PBOC force online runs with forceOnline 0. Under force online,
     * action 3 becomes 2. For a pure EC purchase, any non-zero action fails: 63756 if the amount
     * is above ecBalance, otherwise 63755. Outside loading, action 33 fails with 63756 and action
     * 34 becomes 2.
     */
    protected void actionAnalysis(NextOperation next) {
        int forceOnline = 1;
        if (getTransCategory() == 1 && !this.pbocForceOnline) {
            forceOnline = 0;
        }
        TransData transData = new TransData();
        int action = this.emvLevel2.actionAnalysis(forceOnline, transData);
        if (action == 70) {
            notifyError(63746);
            return;
        }
        if (forceOnline == 1 && action == 3) {
            action = 2;
        }
        if (isPurelyECPurchase() && action != 0) {
            if (getTransAmount() > this.ecBalance) {
                notifyError(63756);
            } else {
                notifyError(63755);
            }
        } else if (getTransCategory() != 2 && action == 33) {
            notifyError(63756);
        } else {
            if (getTransCategory() != 2 && action == 34) {
                action = 2;
            }
            this.emvLevel2.getTransactionData(transData);
            saveTransactionData(transData);
            BytesBuffer buffer = new BytesBuffer();
            if (this.emvLevel2.getAppData("", buffer) == 0) {
                this.icTransactionData.put("", buffer.toHexString());
            } else if (isPurelyECPurchase()) {
                Log.w("UnionPayPBOCTransaction", "---------- ec transaction 9f74 not found -----------");
                if (getTransAmount() > this.ecBalance) {
                    notifyError(63756);
                    return;
                } else {
                    notifyError(63755);
                    return;
                }
            }
            readCardProduct();
            readIssAppData();
            // 0 is reported as is; 2 sends the ARQC TLV, or 63746 if it cannot be built; 3 and 4
            // first run onlineDataProcess with result byte 4, then report 1 like action 1; any
            // other code gives 63746.
            switch (action) {
                case 0:
                    notifyAAResult(0);
                    return;
                case 1:
                    break;
                case 2:
                    String tlv = getARQCTLV();
                    if (tlv == null) {
                        notifyError(63746);
                        return;
                    } else {
                        notifyAAResult(2, getARQCTLV());
                        return;
                    }
                case 3:
                case 4:
                    onlineDataProcess((byte) 4, (byte) 0, "", new StringBuilder());
                    break;
                default:
                    notifyError(63746);
                    return;
            }
            notifyAAResult(1);
        }
    }

    /**
     * Requests the O tags, then the M tags, from the kernel and joins them, dropping the first
     * byte (two hex characters) of each reply. The hook can then extend the text. Any kernel
     * failure returns null before arqc is updated.
     */
    @Override
    public String getARQCTLV() {
        BytesBuffer emvTlv = new BytesBuffer();
        StringBuilder arqcData = new StringBuilder();
        if (!this.tagOList.isEmpty()) {
            int ret = this.emvLevel2.getVISAEMVTag(this.tagOList, 2, emvTlv);
            if (ret != 0) {
                Log.w("UnionPayPBOCTransaction", ret + "");
                return null;
            }
            arqcData.append(emvTlv.toHexString().substring(2));
            if (this.tagOList.contains("")) {
                arqcData.append(get9F1E().toString());
            }
        }
        if (!this.tagMList.isEmpty()) {
            int ret2 = this.emvLevel2.getVISAEMVTag(this.tagMList, 1, emvTlv);
            if (ret2 != 0) {
                Log.w("UnionPayPBOCTransaction", ret2 + "");
                return null;
            }
            arqcData.append(emvTlv.toHexString().substring(2));
            if (this.tagMList.contains("")) {
                arqcData.append(get9F1E().toString());
            }
        }
        onARQCTLVGenerated(arqcData);
        String arqcTLV = arqcData.toString();
        if (arqcTLV != null && !arqcTLV.isEmpty()) {
            this.arqc = TLVDataList.fromBinary(arqcTLV).getTLV("").getBytesValue();
        }
        return arqcTLV;
    }

    /**
     * Extension point: subclasses may append more TLVs to the field; the base version adds a fixed
     * prefix and one kernel tag when present.
     */
    protected void onARQCTLVGenerated(StringBuilder field55) {
        field55.append("");
        BytesBuffer buffer = new BytesBuffer();
        if (this.emvLevel2.getAppData("", buffer) == 0) {
            field55.append(TLVData.fromData("", buffer.getData()).toString());
        }
    }

    /**
     * Empty hook called by actionAnalysis with the kernel's transaction data.
     */
    protected void saveTransactionData(TransData transData) {
    }

    /**
     * Stores the card product value when the kernel returns it; false otherwise.
     */
    protected boolean readCardProduct() {
        BytesBuffer data = new BytesBuffer();
        if (this.emvLevel2.getAppData("", data) == 0) {
            this.icTransactionData.put("CARD_PRODUCT", data.toHexString());
            return true;
        }
        return false;
    }

    /**
     * Stores the issuer data hex, and when it has at least 30 hex characters also sets BALANCE to
     * "00" plus characters 20 to 29, that is bytes 10 to 14. Only a failed kernel read returns
     * false; short data still returns true.
     */
    protected boolean readIssAppData() {
        BytesBuffer data = new BytesBuffer();
        if (this.emvLevel2.getAppData("", data) != 0) {
            return false;
        }
        String issAppData = data.toHexString();
        this.icTransactionData.put("ISS_APP_DATA", issAppData);
        if (issAppData.length() >= 30) {
            this.icTransactionData.put("BALANCE", "00" + issAppData.substring(20, 30));
            return true;
        }
        return true;
    }

    /**
     * Returns a new list in the same order, without entries equal to EP_AID; the input list is not
     * changed.
     */
    protected List<CandidateAppInfo> filterEPAppInfo(List<CandidateAppInfo> candList) {
        List<CandidateAppInfo> result = new ArrayList<>();
        for (CandidateAppInfo tmpInfo : candList) {
            if (!Arrays.equals(tmpInfo.getAID(), EP_AID)) {
                result.add(tmpInfo);
            }
        }
        return result;
    }

    /**
     * 1-based position by equals; 0 when the entry is missing.
     */
    protected int indexOfCandidateAppList(CandidateAppInfo info, List<CandidateAppInfo> list) {
        return list.indexOf(info) + 1;
    }

    /**
     * Message for a result code, or null when there is none. For 63749, 63757 and 63758 it also
     * sets rfErrorCode, which getErrorCode then prefers over the kernel's code.
     */
    protected String getDescription(int ret) {
        switch (ret) {
            case 63745:
                return null;
            case 63746:
                return "";
            case 63747:
                return "";
            case 63748:
                return "";
            case 63749:
                setRFErrorCode("");
                return "非电子现金卡";
            case 63750:
                return "该交易不支持纯电子现金卡\n请使用其他界面";
            case 63751:
                return "该卡为纯电子现金卡\n交易金额大于等于\n电子现金交易限额";
            case 63753:
                return "卡内账号不一致";
            case 63754:
                return "持卡人验证失败";
            case 63755:
                return "纯电子现金卡";
            case 63756:
                return "";
            case 63757:
                setRFErrorCode("");
                return "F001 金额超过非接限额";
            case 63758:
                setRFErrorCode("");
                return null;
            case 63759:
                return "";
            default:
                return null;
        }
    }

    /**
     * Prints the current stack trace first, so the log shows which path asked for the kernel log.
     */
    public void outputKernLog() {
        new Throwable().printStackTrace();
        String log = this.emvLevel2.getKernelLog();
        Log.i("L2 kern log", log + "");
    }

    /**
     * Passes the host response to the kernel as a result byte, a reason byte and the response
     * TLVs. For an approved load (result 0, category 2), exactly one of tags 71 and 72 must be
     * present: both give 64773, neither gives 64772. The tag 91 value is kept for getResultTLV.
     */
    @Override
    public int onlineDataProcess(byte result, byte resaon, String data, StringBuilder tlvResult) {
        TransData transData = new TransData();
        StringBuilder onlineRespData = new StringBuilder();
        if (result == 0 && getTransCategory() == 2) {
            new BytesBuffer();
            TLVDataList tlvDataList = TLVDataList.fromBinary(data);
            boolean has71 = tlvDataList.contains("71");
            boolean has72 = tlvDataList.contains("72");
            if (has71 && has72) {
                Log.w("UnionPayPBOCTransaction", "下送多个脚本");
                tlvResult.append("下送多个脚本");
                return 64773;
            } else if (!has71 && !has72) {
                Log.w("UnionPayPBOCTransaction", "");
                tlvResult.append("");
                return 64772;
            }
        }
        onlineRespData.append(String.format("", Byte.valueOf(result)));
        onlineRespData.append(String.format("", Byte.valueOf(resaon)));
        onlineRespData.append(data);
        if (data != null && !data.isEmpty()) {
            TLVData t91 = TLVDataList.fromBinary(data).getTLV("91");
            if (t91 != null && t91.isValid()) {
                this.arpcErrTAG91 = t91.getValue();
            }
        }
        int ret = this.emvLevel2.onlineDataProcess(BytesUtil.hexString2Bytes(onlineRespData.toString()), transData);
        Log.i(TAG, "onlineDataProcess Ret = " + ret);
        switch (ret) {
            case 0:
            case 1:
                // After an approval, bit 0x04 of the first TSI byte means scripts ran; a load
                // without scripts fails with 64769. TVR byte 4 bits 0x10 or 0x20 mark a script
                // error, and a load then fails with 64770. A load also refreshes the balance here.
                boolean hasScriptResult = false;
                if (result == 0) {
                    if ((transData.getTSI()[0] & 4) == 4) {
                        hasScriptResult = true;
                    } else if (getTransCategory() == 2) {
                        outputKernLog();
                        return 64769;
                    }
                    if (getTransCategory() == 2) {
                        readECBalance();
                    }
                    this.hasScriptResult = hasScriptResult;
                    if (this.hasScriptResult) {
                        this.scriptResult = TLVData.fromData("", transData.getIssSrptRslt()).toString();
                    }
                    if ((transData.getTVR()[4] & 16) == 16 || (transData.getTVR()[4] & 32) == 32) {
                        this.isScriptError = true;
                        if (getTransCategory() == 2) {
                            outputKernLog();
                            return 64770;
                        }
                    }
                }
                if (ret == 0) {
                    if (!Arrays.equals(transData.getARC(), new byte[]{})) {
                        outputKernLog();
                        ret = 0;
                    } else if (getTransCategory() == 1) {
                        outputKernLog();
                        ret = 64771;
                    }
                }
                Log.i("Transaciton", "onlineDataProcess num = " + transData.getNumIssSrptRslt());
                tlvResult.append(getResultTLV());
                outputKernLog();
                return ret;
            // 143 is passed through; any other kernel code becomes 63746.
            case 143:
                outputKernLog();
                Log.w(TAG, "onlineDataProcess Ret = " + ret);
                return ret;
            default:
                outputKernLog();
                Log.w(TAG, "onlineDataProcess Ret = " + ret);
                return 63746;
        }
    }

    /**
     * Null when the kernel cannot return the transaction data.
     */
    @Override
    public String getResultTLV() {
        TransData data = new TransData();
        if (this.emvLevel2.getTransactionData(data) != 0) {
            return null;
        }
        return getResultTLV(data);
    }

    /**
     * Builds the result TLV list from the kernel data and this run's stored fields. When bit 0x40
     * of TVR byte 4 is set, the first 16 hex characters of the saved tag 91 value replace the
     * cryptogram, and tag 91 carries the cryptogram plus a one-byte flag. Requires pan,
     * candidateAppInfo, aidParam and DATE to be set.
     */
    protected String getResultTLV(TransData transData) {
        boolean isArpcErr = (transData.getTVR()[4] & 64) == 64;
        TLVDataList tlvList = new TLVDataList();
        if (transData.getNumIssSrptRslt() >= 1) {
            tlvList.addTLV(TLVData.fromData("", transData.getIssSrptRslt()));
        }
        if (isArpcErr) {
            tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(this.arpcErrTAG91.substring(0, 16))));
        } else {
            tlvList.addTLV(TLVData.fromData("", transData.getAC()));
        }
        if (!isUseQPBOC() || transData.getIssAppDt() == null) {
            if (transData.getCIDFlag() != 0) {
                tlvList.addTLV(TLVData.fromData("", new byte[]{transData.getCID()}));
            }
        } else {
            // For QPBOC the CID comes from bits 4 and 5 of issuer data byte 4: 1 gives 0x40, 2
            // gives 0x80, 0 and 3 give 0. Example: 0x20 shifted right by 4 and masked with 3 gives
            // 2, so the CID is 0x80.
            byte cid = transData.getIssAppDt()[4];
            byte[] cidByte = new byte[1];
            switch ((cid >> 4) & 3) {
                case 0:
                    cidByte[0] = 0;
                    break;
                case 1:
                    cidByte[0] = 64;
                    break;
                case 2:
                    cidByte[0] = Byte.MIN_VALUE;
                    break;
                case 3:
                    cidByte[0] = 0;
                    break;
            }
            tlvList.addTLV(TLVData.fromData("", cidByte));
        }
        tlvList.addTLV(TLVData.fromData("", transData.getIssAppDt()));
        tlvList.addTLV(TLVData.fromData("", transData.getUnpreNumber()));
        tlvList.addTLV(TLVData.fromData("", transData.getATC()));
        // QPBOC reports tag 95 as five zero bytes instead of the kernel's TVR.
        if (isUseQPBOC()) {
            tlvList.addTLV(TLVData.fromData("95", new byte[5]));
        } else {
            tlvList.addTLV(TLVData.fromData("95", transData.getTVR()));
        }
        if (isArpcErr) {
            tlvList.addTLV(TLVData.fromData("91", transData.getAC()));
            tlvList.addTLV(TLVData.fromData("", new byte[]{1}));
        }
        tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(this.icTransactionData.get("DATE"))));
        tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(getProcCode())));
        tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(String.format("", Integer.valueOf(getTransAmount())))));
        tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(getTransactionCurrency())));
        tlvList.addTLV(TLVData.fromData("82", transData.getAIP()));
        tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(this.pan.length() % 2 == 0 ? this.pan : this.pan + "")));
        tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(getCountryCode())));
        tlvList.addTLV(TLVData.fromData("", transData.getCVMR()));
        tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(String.format("", Integer.valueOf(getOtherAmount())))));
        tlvList.addTLV(TLVData.fromData("", BytesUtil.hexString2Bytes(this.icTransactionData.get("CARD_SN"))));
        tlvList.addTLV(TLVData.fromData("", transData.getTSI()));
        tlvList.addTLV(TLVData.fromData("50", this.candidateAppInfo.getAppLabel()));
        tlvList.addTLV(TLVData.fromData("84", this.candidateAppInfo.getAID()));
        tlvList.addTLV(TLVData.fromData("", this.candidateAppInfo.getAPN()));
        tlvList.addTLV(TLVData.fromData("", this.currentTmCap));
        tlvList.addTLV(TLVData.fromData("", new byte[]{EmvConfig.getTerminalConfig().getTmType()}));
        tlvList.addTLV(get9F1E());
        tlvList.addTLV(TLVData.fromData("", this.aidParam.getAppVerNo()));
        if (isUseQPBOC() && Arrays.equals(transData.getARC(), new byte[2])) {
            tlvList.addTLV(TLVData.fromData("", new byte[0]));
        } else {
            tlvList.addTLV(TLVData.fromData("", transData.getARC()));
        }
        BytesBuffer buffer = new BytesBuffer();
        if (this.emvLevel2.getAppData("", buffer) == 0 && isECTransaction()) {
            tlvList.addTLV(TLVData.fromData("", buffer.getData()));
        }
        if (this.emvLevel2.getAppData("", buffer) == 0) {
            tlvList.addTLV(TLVData.fromData("", buffer.getData()));
        }
        if (this.arqc != null) {
            tlvList.addTLV(TLVData.fromData("", this.arqc));
        }
        // Card types other than 0, or any script result, store the raw balance tag; otherwise the
        // balance comes from the issuer data through readIssAppData.
        if (getCardType() != 0 || transData.getNumIssSrptRslt() >= 1) {
            if (this.emvLevel2.getAppData("", buffer) == 0) {
                this.icTransactionData.put("BALANCE", buffer.toHexString());
            }
        } else {
            readIssAppData();
        }
        if (this.emvLevel2.getAppData("", buffer) == 0) {
            tlvList.addTLV(TLVData.fromData("", buffer.getData()));
        }
        return tlvList.toString();
    }

    @Override
    public int getTransCategory() {
        return this.transCategory;
    }

    public boolean isSupportEC() {
        return this.isSupportEC;
    }

    @Override
    public void setSupportEC(boolean isSupportEC) {
        this.isSupportEC = isSupportEC;
    }

    @Override
    public int getCardType() {
        return this.cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public int getOtherAmount() {
        return this.otherAmount;
    }

    public void setOtherAmount(int otherAmount) {
        this.otherAmount = otherAmount;
    }

    @Override
    public String getTransData(String key) {
        return this.icTransactionData.get(key);
    }

    @Override
    public boolean isUseQPBOC() {
        return this.useQPBOC;
    }

    @Override
    public void setUseQPBOC(boolean useQPBOC) {
        this.useQPBOC = useQPBOC;
    }

    public String getProcCode() {
        return this.procCode;
    }

    @Override
    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public AppInitData getAppInitData() {
        return this.appInitData;
    }

    /**
     * Plain string map; missing keys return null, so code that parses a value requires the earlier
     * step that stored it.
     */
    class ICTransactionData extends HashMap<String, String> {
        private static final long serialVersionUID = 6175819656193234998L;

        ICTransactionData() {
        }
    }

    /**
     * Marker type for step continuations in the chain.
     */
    protected interface NextOperation extends Runnable {
    }

    @Override
    public String getReversalTLV() {
        return getAppTLVList(getReversalTLVTags());
    }

    @Override
    public String getUploadScriptTLV() {
        return getAppTLVList(getUploadScriptTLVTags());
    }

    /**
     * Adds a TLV for each tag the kernel returns with non-empty data. The result is null when
     * nothing was collected; otherwise scriptResult is appended when one was saved and the list
     * lacks the tag tested in the condition.
     */
    @Override
    public String getAppTLVList(String[] appTags) {
        BytesBuffer buffer = new BytesBuffer();
        TLVDataList list = new TLVDataList();
        for (String tag : appTags) {
            if (this.emvLevel2.getAppData(tag, buffer) == 0) {
                if (buffer.getData().length > 0) {
                    list.addTLV(TLVData.fromData(tag, buffer.getData()));
                }
            } else if (tag.equals("")) {
                list.addTLV(get9F1E());
            }
        }
        if (list.contains("") || this.scriptResult == null) {
            if (list.size() == 0) {
                return null;
            }
            return list.toString();
        } else if (list.size() == 0) {
            return null;
        } else {
            return list.toString() + this.scriptResult;
        }
    }

    /**
     * The device serial, padded with '0' to 8 characters by FieldTypeUtil.addPadding and cut to
     * its last 8 when longer. Example: "ABCDEFGHIJ" gives "CDEFGHIJ". The text is turned into
     * bytes with the platform default charset.
     */
    private TLVData get9F1E() {
        StringBuffer sn = new StringBuffer();
        this.emvLevel2.getEMVDeviceSn(sn);
        String value = FieldTypeUtil.addPadding(sn.toString(), true, '0', 8);
        String value2 = value.length() > 8 ? value.substring(value.length() - 8) : value;
        return TLVData.fromData("", value2.getBytes());
    }

    /**
     * Tags collected by getReversalTLV; subclasses can override the list.
     */
    protected String[] getReversalTLVTags() {
        return new String[]{"95", "", "", "", ""};
    }

    /**
     * Tags collected by getUploadScriptTLV; subclasses can override the list.
     */
    protected String[] getUploadScriptTLVTags() {
        return new String[]{"", "95", "", "", "", "", "", "82", "", "", ""};
    }

    /**
     * Null until an AID has been selected; otherwise the first 5 AID bytes are compared with the
     * known prefixes, and "000" is returned when none matches.
     */
    @Override
    public String getCardOrg() {
        if (this.aidParam != null) {
            byte[] rid = BytesUtil.subBytes(this.candidateAppInfo.getAID(), 0, 5);
            String ridHex = BytesUtil.bytes2HexString(rid);
            if (ridHex.equals("")) {
                return "";
            }
            if (ridHex.equals("")) {
                return "";
            }
            if (ridHex.equals("")) {
                return "";
            }
            if (ridHex.equals("")) {
                return "";
            }
            if (ridHex.equals("")) {
                return "";
            }
            if (ridHex.equals("")) {
                return "";
            }
            if (ridHex.equals("")) {
                return "";
            }
            return "000";
        }
        return null;
    }

    public String getMerchantName() {
        return this.merchantName;
    }

    @Override
    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantId() {
        return this.merchantId;
    }

    @Override
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getTerminalId() {
        return this.terminalId;
    }

    @Override
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    @Override
    public void setSkipSriptErrorCheck(boolean skipSriptErrorCheck) {
    }

    public boolean isSupportPBOCFirst() {
        return this.isSupportPBOCFirst;
    }

    @Override
    public void setSupportPBOCFirst(boolean isPBOCFirst) {
        this.isSupportPBOCFirst = isPBOCFirst;
    }

    public boolean isNeedDDA() {
        return this.needDDAForSimpleProcess;
    }

    public void setNeedDDA(boolean needDDA) {
        this.needDDAForSimpleProcess = needDDA;
    }

    @Override
    public boolean hasScriptResult() {
        return this.hasScriptResult;
    }

    @Override
    public boolean isScriptError() {
        return this.isScriptError;
    }

    @Override
    public RFCpuCardDriver getCardDriver() {
        return this.cardDriver;
    }

    @Override
    public boolean isECTransaction() {
        return this.isECTransaction;
    }

    @Override
    public CandidateAppInfo getCandidateAppInfo() {
        return this.candidateAppInfo;
    }

    @Override
    public PausableHandler getUIHandler() {
        return this.uiHandler;
    }

    @Override
    public void setTransactionHandler(PBOCTransaction.PBOCTransactionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void setCheckBalanceLimitEnabled(boolean checkBalanceLimitEnabled) {
        this.checkBalanceLimitEnabled = checkBalanceLimitEnabled;
    }

    /**
     * Raw card data for a tag, or null when the kernel read fails.
     */
    @Override
    public byte[] getDataFromCard(String tagName) {
        BytesBuffer buffer = new BytesBuffer();
        if (this.emvLevel2.getDataFromCard(tagName, buffer) == 0) {
            return buffer.getData();
        }
        return null;
    }

    /**
     * Derives a CID TLV from issuer data byte 4: (b & 0x30) << 2, so 0x20 gives 0x80 and 0x10
     * gives 0x40. Returns null when the read fails or the data has fewer than 5 bytes.
     */
    protected TLVData getCIDFrom9F10() {
        BytesBuffer data = new BytesBuffer();
        if (this.emvLevel2.getAppData("", data) == 0) {
            byte[] issAppData = BytesUtil.hexString2Bytes(data.toHexString());
            if (issAppData != null && issAppData.length >= 5) {
                return TLVData.fromData("", new byte[]{(byte) ((issAppData[4] & 48) << 2)});
            }
            return null;
        }
        return null;
    }

    @Override
    public void setQPBOCForceOnline(boolean isQPBOCForceOnline) {
        this.isQPBOCForceOnline = isQPBOCForceOnline;
    }

    @Override
    public void setNeedReadPanOnECBalance(boolean needReadPanOnECBalance) {
        this.needReadPanOnECBalance = needReadPanOnECBalance;
    }

    public boolean isNeedCDCVM() {
        return this.needCDCVM;
    }

    @Override
    public void setNeedCDCVM(boolean needCDCVM) {
        this.needCDCVM = needCDCVM;
    }

    public boolean isSupportGM() {
        return this.supportGM;
    }

    @Override
    public void setSupportGM(boolean supportGM) {
        this.supportGM = supportGM;
    }

    @Override
    public void setTransactionCurrency(String currencyCode) {
        this.transactionCurrency = currencyCode;
    }

    @Override
    public void setReferenceCurrency(String currencyCode) {
        this.referenceCurrency = currencyCode;
    }

    @Override
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getTransactionCurrency() {
        return this.transactionCurrency;
    }

    public String getReferenceCurrency() {
        return this.referenceCurrency;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    /**
     * Writes this instance's codes into the static EmvConfig and re-initialises it, so it must run
     * before the fixed terminal data is read.
     */
    private void initEmvConfig() {
        EmvConfig.setTransactionCurrency(getTransactionCurrency());
        EmvConfig.setReferenceCurrency(getReferenceCurrency());
        EmvConfig.setCountryCode(getCountryCode());
        EmvConfig.init();
    }

    /**
     * Kernel application data for a tag, or null when the kernel returns an error.
     */
    @Override
    public byte[] getAppData(String tag) {
        BytesBuffer buffer = new BytesBuffer();
        if (this.emvLevel2.getAppData(tag, buffer) == 0) {
            return buffer.getData();
        }
        return null;
    }

    @Override
    public void setNeedConfrimCardInfoForQpboc(boolean needConfirmCardInfoForQpboc) {
        this.needConfrimCardInfoForQpboc = needConfirmCardInfoForQpboc;
    }

    public boolean isNeedConfrimCardInfoForQpboc() {
        return this.needConfrimCardInfoForQpboc;
    }

    public EMVL2.BlackEventHandler getBlackEventHandler() {
        return this.blackEventHandler;
    }

    @Override
    public void setBlackEventHandler(EMVL2.BlackEventHandler blackEventHandler) {
        this.blackEventHandler = blackEventHandler;
    }

    /**
     * Changes only the kernel's amount; transAmount keeps its old value, so checks in this class
     * still use the earlier amount.
     */
    @Override
    public void resetTransAmount(int transAmount) {
        int ret = this.emvLevel2.setData(BytesUtil.hexString2Bytes("" + long2FormatString(transAmount)));
        if (ret != 0) {
            Log.e("UnionPayPBOCTransaction", "" + ret);
        }
    }

    protected static String long2FormatString(long transAmount) {
        return String.format("", Long.valueOf(transAmount));
    }

    @Override
    public void setTerminalCap(String terminalCap) {
        this.customTerminalCap = terminalCap;
    }

    public String getCustomTerminalCap() {
        return this.customTerminalCap;
    }

    private void setRFErrorCode(String rfErrorCode) {
        this.rfErrorCode = rfErrorCode;
    }

    /**
     * A stored rfErrorCode takes priority over the kernel's error code. Nothing here clears it
     * once getDescription has set it.
     */
    @Override
    public int getErrorCode(int cardSobLocation, BytesBuffer errorCode) {
        if (!TextUtils.isEmpty(this.rfErrorCode)) {
            errorCode.setData(this.rfErrorCode.getBytes());
            return 0;
        }
        return EMVL2.getInstance().getErrorCode(cardSobLocation, errorCode);
    }

    @Override
    public void setRFDeviceName(String deviceName) {
        this.rfDeviceName = deviceName;
    }

    @Override
    public void setEMVEffectiveDateFormat(String format) {
        if ("".equals(format)) {
            this.emvLevel2.setKernelOption(6, 1);
        } else {
            this.emvLevel2.setKernelOption(6, 0);
        }
    }

    @Override
    public void setPBOCForceOnline(boolean pbocForceOnline) {
        this.pbocForceOnline = pbocForceOnline;
    }

    /**
     * -1 for null or empty input; otherwise BytesUtil's conversion.
     */
    private int bytesToInt(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return -1;
        }
        return BytesUtil.bytesToInt(bytes);
    }
}
