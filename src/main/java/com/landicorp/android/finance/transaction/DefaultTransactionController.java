/*
 * Drives one online or offline financial transaction and defines the base sequence for online
 * ones: the pre-transfer step, the transfer, then the post-transfer step, ending with the UI
 * finishing the step. Each start method first copies the application's current transaction, its
 * context and the UI into fields, which every later hook reads. Before the main transfer, any
 * pending reversal is run as a silent transaction and must succeed first. Both transfers report
 * through listeners set on the shared Communication instance, and results go to abstract handlers
 * that decide whether to call the next-step invoker. The class also manages persisted reversal
 * retry counts and saves records and reversal data.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.finance.transaction.step.RecordHandler;
import com.landicorp.android.finance.transaction.step.ReversalHandler;

public abstract class DefaultTransactionController extends
        SimpleTransactionController {

    private static final String TAG = "DefaultTransactionController";

    /**
     * Set by the start methods; getDescription reads it, so it needs a prior start call.
     */
    private FinanceApplication app;
    private TransactionContext transactionContext;
    private Transaction transaction;
    private UIController ui;
    private ReversalHandler reversalHandler;
    /**
     * True unless the context's macType attribute is exactly "none", so a missing attribute also
     * counts as having a MAC.
     */
    private boolean hasMac;

    /**
     * 为true，显示系统默认提示;为false，取消系统默认提示;
     */
    private boolean notifyStateMessage = true;

    private boolean isNotifyStateMessage() {
        return notifyStateMessage;
    }

    public void setNotifyStateMessage(boolean notifyStateMessage) {
        this.notifyStateMessage = notifyStateMessage;
    }

    @Override
    public final void startOnlineTransaction(final FinanceApplication application,
                                             final UIController ui) {
        // All fields must be set before onPrepareToStart and the superclass call, because the
        // hooks, the listeners and the reversal helpers read them rather than taking parameters.
        reversalHandler = application.getCurrentTransaction()
                .getReversalHandler();
        transactionContext = application.getTransactionContext();
        transaction = application.getCurrentTransaction();
        this.ui = ui;
        this.app = application;
        // For example, macType "none" gives false, while "des" or null gives true.
        hasMac = !"none".equals(transactionContext.getAttribute("macType"));
        onPrepareToStart(application, transaction, transactionContext, ui);
        super.startOnlineTransaction(application, ui);
    }

    protected UIController getUI() {
        return ui;
    }

    /**
     * Hook for subclasses to capture state before the online flow begins; the default does
     * nothing.
     */
    protected void onPrepareToStart(final FinanceApplication application,
                                    final Transaction transaction, final TransactionContext transactionContext,
                                    final UIController ui) {
        // do nothing
    }

    /**
     * Offline start fills the same fields as the online path except hasMac, then hands control to
     * onOfflineStart only; it does not call the superclass.
     */
    @Override
    public final void startOfflineTransaction(FinanceApplication application,
                                              UIController ui) {
        reversalHandler = application.getCurrentTransaction()
                .getReversalHandler();
        transactionContext = application.getTransactionContext();
        this.app = application;
        transaction = application.getCurrentTransaction();
        this.ui = ui;
        onOfflineStart(application, transaction, transactionContext, ui);
    }

    protected void onOfflineStart(final FinanceApplication application,
                                  final Transaction transaction, final TransactionContext transactionContext,
                                  final UIController ui) {
        // do nothing
    }

    /**
     * Chains three stages through nested invokers: each stage starts the next only by calling its
     * invoker, so a stage that never calls it (for example after an error) stops the chain before
     * finishStep("success").
     */
    @Override
    protected final void doTransaction(final UIController ui,
                                       final FinanceApplication application, final Transaction transaction) {

        onBeforeTransfering(application, ui, new NextStepInvoker() {
            @Override
            public void invoke() {
                onTransfering(ui, transaction, new NextStepInvoker() {
                    @Override
                    public void invoke() {
                        onAfterTransfering(application, ui,
                                new NextStepInvoker() {

                                    @Override
                                    public void invoke() {
                                        ui.finishStep("success");
                                    }
                                });
                    }
                });

            }
        });
    }

    /**
     * The default pre-transfer stage runs a pending reversal first and continues only if
     * prepareReversal calls back.
     */
    protected void onBeforeTransfering(final FinanceApplication application,
                                       final UIController ui, final NextStepInvoker invokeListener) {
        prepareReversal(ui, application, new NextStepInvoker() {
            @Override
            public void invoke() {
                invokeListener.invoke();
            }
        });
    }

    /**
     * The default post-transfer stage continues at once.
     */
    protected void onAfterTransfering(final FinanceApplication application,
                                      final UIController ui, final NextStepInvoker invokeListener) {
        invokeListener.invoke();
    }

    /**
     * Sets fresh state and result listeners on the shared Communication instance for this
     * transfer, then starts it; each callback is posted to the UI thread with runOnUi.
     */
    protected void onTransfering(final UIController ui,
                                 final Transaction transaction, final NextStepInvoker invoker) {
        Communication.getInstance().setOnTransferStateChangeListener(
                new Communication.OnTransferStateChangeListener() {

                    @Override
                    public void onCommunicationStateChange(final int state) {
                        ui.runOnUi(new Runnable() {

                            @Override
                            public void run() {
                                // The raw state always reaches the UI; the built-in messages below
                                // are shown only when notifyStateMessage is true.
                                ui.onCommunicationStateChanged(state);
                                if (!isNotifyStateMessage()) {
                                    return;
                                }
                                // Only states 1, 2, 3, 4 and 7 have a default message (preparing,
                                // connecting, sending, receiving, processing); any other state
                                // shows nothing.
                                switch (state) {
                                    case 1:
                                        ui.showInfo("正在准备通讯......");
                                        break;
                                    case 2:
                                        ui.showInfo("正在连接服务器......");
                                        break;
                                    case 3:
                                        ui.showInfo("正在发送数据......");
                                        break;
                                    case 4:
                                        ui.showInfo("正在接收数据......");
                                        break;
                                    case 7:
                                        ui.showInfo("正在处理中,请稍后......");
                                        break;
                                }
                            }
                        });
                    }
                });

        Communication.getInstance().setOnTransferResultListener(
                new Communication.OnTransferResultListener() {

                    @Override
                    public void onTransferFinish(final int result,
                                                 final String msg) {
                        ui.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                ui.onCommunicationFinish(result, msg);
                                // The subclass decides from result and msg whether to call
                                // invoker, which leads to the post-transfer stage.
                                handleTransferResult(ui, result, msg,
                                        transaction, transactionContext, invoker);
                            }
                        });
                    }
                });

        // Here the last argument is always true, whereas the reversal transfer takes it from the
        // autoIncreaseTraceNo attribute.
        transfer(transaction, transactionContext, hasMac, true, true);
    }

    /**
     * Returns null when ReversalHandler has no stored target name; otherwise builds the
     * transaction by that name through the application.
     */
    protected final Transaction createLastReversalTransaction(
            FinanceApplication application) {
        String lastReversalTransactionName = ReversalHandler
                .getLastTarget(transactionContext);
        if (lastReversalTransactionName == null) {
            return null;
        }
        return application.createTransaction(lastReversalTransactionName);
    }

    /**
     * Needs transactionContext to be a DefaultTransactionContext, or the cast throws
     * ClassCastException.
     */
    protected final DefaultTransactionContext createSlienceTransactionContext() {
        return ((DefaultTransactionContext) transactionContext)
                .newContextForSilenceTransaction();
    }

    /**
     * Reversal is on unless the reversalEnabled attribute is exactly "false"; a missing attribute
     * counts as enabled.
     */
    protected boolean isReversalEnabledInThisTransaction() {
        return !"false".equals(getAttribute("reversalEnabled"));
    }

    protected String getAttribute(String name) {
        return transactionContext.getAttribute(name);
    }

    /**
     * Continues at once when reversal is disabled or no reversal target exists. Otherwise it first
     * executes the reversal transaction in a silent context and only transfers it once that
     * transaction finishes with "success".
     */
    protected void prepareReversal(final UIController ui,
                                   final FinanceApplication application, final NextStepInvoker invoker) {
        if (!isReversalEnabledInThisTransaction()) {
            invoker.invoke();
            return;
        }
        final Transaction reversalTransaction = createLastReversalTransaction(application);
        if (reversalTransaction == null) {
            invoker.invoke();
            return;
        }
        final DefaultTransactionContext reversalContext = createSlienceTransactionContext();
        reversalTransaction
                .setOnFinishListener(new Transaction.OnTransactionFinishListener() {
                    @Override
                    public void onTransactionFinish(String finalResult) {
                        if ("success".equals(finalResult)) {
                            doLastReversal(ui, reversalTransaction,
                                    reversalContext, invoker);
                        } else {
                            // On failure the invoker is never called, so the main transaction does
                            // not go on; the UI step ends with "error".
                            setLastError("冲正交易出错!");
                            ui.finishStep("error");
                        }
                    }
                });
        reversalTransaction.execute(reversalContext);
    }

    /**
     * Sends the pending reversal. Its state listener only forwards raw states, without the default
     * messages, and its result goes to handleReversalTransferResult together with the main
     * invoker.
     */
    protected void doLastReversal(final UIController ui,
                                  final Transaction reversalTransaction,
                                  final DefaultTransactionContext reversalContext,
                                  final NextStepInvoker invoker) {

        ui.showInfo("正在执行冲正......");
        Communication.getInstance().setOnTransferStateChangeListener(
                new Communication.OnTransferStateChangeListener() {

                    @Override
                    public void onCommunicationStateChange(final int state) {
                        ui.runOnUi(new Runnable() {

                            @Override
                            public void run() {
                                ui.onCommunicationStateChanged(state);
                            }
                        });
                    }
                });
        Communication.getInstance().setOnTransferResultListener(
                new Communication.OnTransferResultListener() {

                    @Override
                    public void onTransferFinish(final int result,
                                                 final String msg) {
                        ui.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                handleReversalTransferResult(ui, result, msg,
                                        reversalTransaction, reversalContext,
                                        invoker);
                            }
                        });
                    }
                });
        // The persisted retry count restarts at 0 for each reversal attempt, so countReversalTimes
        // counts from 1.
        resetReversalTimes();
        ui.onCommunicationStateChanged(16711682);
        // The reversal always goes with a MAC; it increases the trace number only when the
        // reversal context's autoIncreaseTraceNo is exactly "true".
        boolean autoIncreaseTraceNo = "true"
                .equals(reversalContext.getAttribute("autoIncreaseTraceNo"));
        transfer(reversalTransaction, reversalContext, true, false,
                autoIncreaseTraceNo);
    }

    /**
     * Called on the UI thread after the main transfer; to continue to onAfterTransfering it must
     * call invoker.
     */
    protected abstract void handleTransferResult(final UIController ui,
                                                 final int result, final String msg, Transaction transaction,
                                                 final TransactionContext transactionContext,
                                                 final NextStepInvoker invoker);

    /**
     * Called on the UI thread after a reversal transfer; it gets the main transaction's invoker
     * and must call it for the main flow to proceed.
     */
    protected abstract void handleReversalTransferResult(UIController ui,
                                                         int result, String msg, Transaction transaction,
                                                         TransactionContext transactionContext,
                                                         NextStepInvoker invoker);

    /**
     * Writes and syncs only when the stored value is not already "0"; a missing value (null) is
     * also reset.
     */
    protected void resetReversalTimes() {
        String times = transactionContext.getPersistenceValue("reversalTimes");
        if (!"0".equals(times)) {
            transactionContext.setPersistenceValue("reversalTimes", "0");
            transactionContext.syncPersistenceValues();
        }
    }

    /**
     * Increments and persists the count, for example a stored "1" becomes "2" and 2 is returned.
     */
    protected int countReversalTimes() {
        int newTimes = getReversalTimes() + 1;
        transactionContext.setPersistenceValue("reversalTimes",
                String.valueOf(newTimes));
        transactionContext.syncPersistenceValues();
        return newTimes;
    }

    /**
     * For example max 3 with 2 done gives true, and with 3 done gives false.
     */
    protected boolean hasNextReversal() {
        if (getMaxReversalTimes() > getReversalTimes()) {
            return true;
        }
        return false;
    }

    /**
     * Integer.parseInt throws NumberFormatException if the persisted value is missing or not
     * numeric.
     */
    protected final int getMaxReversalTimes() {
        return Integer.parseInt(transactionContext
                .getPersistenceValue("reversalMaxTimes"));
    }

    protected final int getReversalTimes() {
        return Integer.parseInt(transactionContext
                .getPersistenceValue("reversalTimes"));
    }

    /**
     * Logs and does nothing when the current transaction has no reversal handler.
     */
    @Override
    public void saveReversalData() {
        if (reversalHandler == null) {
            Log.i(TAG, "--- current trans has no reversal ---");
            return;
        }
        reversalHandler.saveReversalData(transactionContext);
    }

    /**
     * Does nothing when reversalEnabled is "false"; otherwise it resets the retry count, then
     * clears and syncs the stored reversal data.
     */
    @Override
    public void clearReversalData() {
        if ("false".equals(transactionContext.getAttribute("reversalEnabled"))) {
            return;
        }
        resetReversalTimes();
        transactionContext.clearReversalData();
        transactionContext.syncReversalData();
    }

    @Override
    public boolean saveRecord() {
        return saveRecord(null);
    }

    protected abstract void onRecordSaveFail(String recordName,
                                             TransactionContext transactionContext);

    @Override
    public boolean saveOfflineRecord() {
        // do nothing
        return false;
    }

    /**
     * A name with no record handler counts as success; a failed save calls onRecordSaveFail and
     * returns false.
     */
    @Override
    public boolean saveRecord(String name) {
        RecordHandler r = transaction.getRecordHandlerByName(name);
        if (r != null) {
            if (!r.saveRecord(transactionContext)) {
                onRecordSaveFail(name, transactionContext);
                return false;
            }
        }
        return true;
    }

    /**
     * The error text is kept in the context under the value "error".
     */
    @Override
    protected void setLastError(String error) {
        transactionContext.setValue("error", error);
    }

    /**
     * Returns null when the application has no description for the code; otherwise code X with
     * description D gives "X D".
     */
    protected String getDescription(String responseCode) {
        String desc = app.getCodeDescription(responseCode);
        if (desc == null) {
            return null;
        }
        return new StringBuilder(String.valueOf(responseCode)).append(" ").append(desc).toString();
    }

    public interface ConfirmHandler {

        void confirm();

        void cancel();
    }

    /**
     * Continuation callback: a stage calls invoke() to move the flow to its next step.
     */
    protected interface NextStepInvoker {
        void invoke();
    }
}
