/*
 * Drives a screenless transaction from start to reply: it takes over the Communication singleton's
 * listeners, runs a fresh copy of the named transaction, and on a final result of "success" packs
 * and sends it, while any other outcome is reported as a packet error. Subclasses receive every
 * result through onTransferFinish.
 */
package com.landicorp.android.finance.transaction;

import android.os.Handler;
import android.os.Looper;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.communicate.Communication;

/**
 * Runs a named transaction without screens, in a silence context of the running one, and sends
 * it. Each attempt's result reaches onTransferFinish on the UI thread.
 */
public abstract class SilenceTransactionHandler {
	private final String transactionName;
	private Transaction transaction;
	private DefaultTransactionContext context;
	/**
	 * Set by the first registerListener; start registers only while this is still false.
	 */
	private boolean registered;

	public SilenceTransactionHandler(String transactionName) {
		this.transactionName = transactionName;
	}

	public abstract void onTransferFinish(int result, String msg);

	public void restart() {
		registerListener();
		// A restart always sends with a MAC, without saving reversal data and without advancing
		// the trace number.
		start(true, false, false);
	}

	protected void registerListener() {
		registered = true;
		final Handler handler = new Handler(Looper.getMainLooper());
		// Communication holds one listener of each kind, so this clears any state listener and
		// replaces any result listener set by a screen.
		Communication.getInstance().setOnTransferStateChangeListener(null);
		Communication.getInstance().setOnTransferResultListener(new Communication.OnTransferResultListener() {
			@Override
			public void onTransferFinish(final int result, final String msg) {
				// Communication calls back from its worker thread, so the result is posted to the
				// main looper before the subclass sees it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						SilenceTransactionHandler.this.onTransferFinish(result, msg);
					}
				});
			}
		});
	}

	public void start(final boolean hasMac, final boolean saveReversal, final boolean autoIncreaseTraceNo) {
		if (!registered)
			registerListener();
		FinanceApplication application = FinanceApplication.getInstance();
		transaction = application.createTransaction(transactionName);
		if (transaction == null) {
			// An unknown name still ends through the registered result listener, as a packet
			// error.
			Communication.getInstance().finish(Communication.RESULT_PACKET_ERROR, "交易不存在: " + transactionName);
			return;
		}
		context = ((DefaultTransactionContext) application.getTransactionContext()).newContextForSilenceTransaction();
		// Null unless reversal saving was asked for and the transaction has a reversal handler;
		// send runs it just before the request goes out.
		final Runnable saveReversalData = !saveReversal || transaction.getReversalHandler() == null ? null : new Runnable() {
			@Override
			public void run() {
				transaction.getReversalHandler().saveReversalData(context);
			}
		};
		transaction.setOnFinishListener(new Transaction.OnTransactionFinishListener() {
			@Override
			public void onTransactionFinish(String finalResult) {
				if ("success".equals(finalResult))
					SimpleTransactionController.send(transaction, context,
							hasMac ? SimpleTransactionController.defaultMacCalculator() : null, saveReversalData, autoIncreaseTraceNo);
				else
					Communication.getInstance().finish(Communication.RESULT_PACKET_ERROR, finalResult);
			}
		});
		transaction.execute(context);
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public TransactionContext getContext() {
		return context;
	}
}
