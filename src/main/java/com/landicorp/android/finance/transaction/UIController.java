/*
 * Lets an online transaction drive its UI step: run code on the UI thread, show communication
 * progress and messages, and end the step.
 */
package com.landicorp.android.finance.transaction;

/**
 * The screen of the UI step that runs an online transaction.
 */
public interface UIController {
	/** Finishes the UI step with result. */
	void finishStep(String result);

	void runOnUi(Runnable r);

	void onCommunicationStateChanged(int state);

	void showInfo(String msg);

	void onCommunicationFinish(int result, String msg);
}
