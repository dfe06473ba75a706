/*
 * Adds EMV (PBOC card) handling to the default controller. Both start hooks note whether the
 * context holds a PBOC transaction and whether its isInEmvProcess value is "true"; that flag
 * routes each transfer result to the EMV or the normal handler. Before the parent's reversal step,
 * any EMV script is uploaded through a silent transaction that retries at most the configured
 * reversal maximum. Helpers read reversal and result TLV data and the transaction category from
 * the PBOC object, so they need a PBOC transaction to be present.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.finance.app.FinanceApplication;

public abstract class EMVTransactionController extends DefaultTransactionController {

    /**
     * Null when the context has no PBOC transaction; the methods that read it need one.
     */
    private PBOCTransaction pboc;
    private boolean isInEmvTransaction;
    private TransactionContext transactionContext;
    private Transaction transaction;
    private UIController ui;

    public String getScriptUploadTransName() {
        return scriptUploadTransName;
    }

    public void setScriptUploadTransName(String scriptUploadTransName) {
        this.scriptUploadTransName = scriptUploadTransName;
    }

    private String scriptUploadTransName;

    @Override
    protected void onPrepareToStart(FinanceApplication application,
                                    Transaction transaction, TransactionContext transactionContext,
                                    UIController ui) {
        pboc = transactionContext.getPBOCTransaction();
        // True only when a PBOC transaction exists and isInEmvProcess is exactly "true".
        isInEmvTransaction = pboc != null
                && "true".equals(transactionContext.getValue("isInEmvProcess"));
        this.transactionContext = transactionContext;
        this.transaction = transaction;
        this.ui = ui;
    }

    @Override
    protected void onOfflineStart(FinanceApplication application,
                                  Transaction transaction, TransactionContext transactionContext,
                                  UIController ui) {
        pboc = transactionContext.getPBOCTransaction();
        isInEmvTransaction = pboc != null
                && "true".equals(transactionContext.getValue("isInEmvProcess"));
        this.transactionContext = application.getTransactionContext();
        this.transaction = transaction;
        this.ui = ui;
    }

    @Override
    protected final void handleTransferResult(UIController ui, int result, String msg,
                                              Transaction transaction, TransactionContext transactionContext,
                                              NextStepInvoker invoker) {
        if (isInEmvTransaction()) {
            handleEMVTransferResult(ui, result, msg, transaction,
                    transactionContext, invoker);
        } else {
            handleNormalTransferResult(ui, result, msg, transaction,
                    transactionContext, invoker);
        }
    }

    protected abstract void handleEMVTransferResult(UIController ui, int result, String msg,
                                                    Transaction transaction, TransactionContext transactionContext,
                                                    NextStepInvoker invoker);

    protected abstract void handleNormalTransferResult(UIController ui, int result, String msg,
                                                       Transaction transaction, TransactionContext transactionContext,
                                                       NextStepInvoker invoker);

    protected boolean isInEmvTransaction() {
        return isInEmvTransaction;
    }

    /**
     * In qPBOC mode the card is not called: the result is 0 only when result and type are both 0,
     * otherwise 1. In other modes a keep-the-card prompt is shown, asking not to pull the card for
     * card type 0 and not to move it for any other type, before the card processes the online
     * data.
     */
    protected int onlineDataProcess(byte result, byte type, String tlvData,
                                    StringBuilder resultMessage) {
        if (pboc.isUseQPBOC()) {
            if (result == 0 && type == 0) {
                return 0;
            }
            return 1;
        }
        if (pboc.getCardType() == 0) {
            ui.showInfo("处理中，请勿拔卡!");
        } else {
            ui.showInfo("处理中，请勿移卡!");
        }
        return pboc.onlineDataProcess(result, type, tlvData, resultMessage);
    }

    /**
     * Chains the script upload before the parent's reversal preparation, so the order is script
     * upload, then reversal, then the main transfer.
     */
    @Override
    protected void onBeforeTransfering(final FinanceApplication application,
                                       final UIController ui, final NextStepInvoker invokeListener) {
        uploadScript(application, ui, new NextStepInvoker() {

            @Override
            public void invoke() {
                EMVTransactionController.super.onBeforeTransfering(application, ui,
                        invokeListener);
            }
        });
    }

    /**
     * Uploads only when a script exists and uploadScriptEnabled is not "false"; otherwise it
     * continues at once. When uploading, it returns without invoking, leaving
     * handleScriptTransferResult to call invoker.
     */
    protected void uploadScript(final FinanceApplication application, final UIController ui,
                                final NextStepInvoker invoker) {
        if (hasEMVScript(application) && isUploadScriptEnabledInThisTransaction()) {
            ui.showInfo("正在上送脚本通知......");
            ui.onCommunicationStateChanged(16711682);
            new SilenceTransactionHandler(getScriptUploadTransName()) {

                // The retry budget is read once, when the handler is created, from the persisted
                // reversal maximum.
                int maxTimes = getMaxReversalTimes();
                int currentTimes = 0;

                @Override
                public void onTransferFinish(int result, String msg) {
                    handleScriptTransferResult(new RetryHandler() {

                        @Override
                        public int retry() {
                            // Each retry spends one from the budget and restarts the transfer. For
                            // example, with a maximum of 3 the retries return 1, 2 and 3, after
                            // which hasNextRetry is false.
                            maxTimes--;
                            currentTimes++;
                            restart();
                            return currentTimes;
                        }

                        @Override
                        public boolean hasNextRetry() {
                            if (maxTimes > 0) {
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public int getCurrentTimes() {
                            return currentTimes;
                        }
                    }, ui, result, msg, getTransaction(), getContext(), invoker);
                }

                @Override
                public void restart() {
                    // Listeners are registered again before each restart so the retry's result
                    // comes back to this handler.
                    registerListener();
                    start(true, false, false);
                }
            }.start(true, false, false);
            return;
        }
        invoker.invoke();
    }

    protected abstract boolean hasEMVScript(FinanceApplication application);

    protected abstract void handleScriptTransferResult(RetryHandler handler, UIController ui,
                                                       int result, String msg, Transaction transaction,
                                                       TransactionContext transactionContext, NextStepInvoker invoker);

    /**
     * Returns false and stores nothing when the card gives no reversal TLV; otherwise it stores
     * the TLV under dataName and syncs it at once.
     */
    protected boolean saveReversalTLV(String dataName) {
        String reversalTLV = pboc.getReversalTLV();
        if (reversalTLV != null) {
            transactionContext.setReversalData(dataName, reversalTLV);
            transactionContext.syncReversalData();
            return true;
        }
        return false;
    }

    public void saveResultTLV(String dataName) {
        transactionContext.setValue(dataName, pboc.getResultTLV());
    }

    public String getReversalTLV() {
        return pboc.getReversalTLV();
    }

    public String getResultTLV() {
        return pboc.getResultTLV();
    }

    protected boolean isUploadScriptEnabledInThisTransaction() {
        return !"false".equals(getAttribute("uploadScriptEnabled"));
    }

    protected static interface RetryHandler {

        int retry();

        boolean hasNextRetry();

        int getCurrentTimes();
    }

    /**
     * True only when the PBOC category is 1; the two checks below test 3 and 2 in the same way.
     */
    protected boolean isPurchesType() {
        if (pboc.getTransCategory() == 1) {
            return true;
        }
        return false;
    }

    protected boolean isQueryType() {
        if (pboc.getTransCategory() == 3) {
            return true;
        }
        return false;
    }


    protected boolean isECLoadType() {
        if (pboc.getTransCategory() == 2) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the base class, this saves through the record handler named by
     * getOfflineRecordHandlerName, "offline" by default.
     */
    @Override
    public boolean saveOfflineRecord() {
        return saveRecord(getOfflineRecordHandlerName());
    }

    protected String getOfflineRecordHandlerName() {
        return "offline";
    }
}
