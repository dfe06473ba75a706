/*
 * Serves as the UIController for the online step. onCreate starts the online transaction with this
 * activity as its UI, and the controller reports back through the callbacks, which update a
 * TextView and print to standard output. finishStep ends the transaction's current step with the
 * given result, then closes the screen.
 */
package com.landicorp.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.UIController;
import com.landicorp.android.finance.transaction.step.AbstractStep;

/**
 * The communication screen: runs the online transaction and shows its states.
 */
public class OnlineActivity extends Activity implements UIController {
	TextView info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		info = new TextView(this);
		setContentView(info);
		new SaleController().startOnlineTransaction((FinanceApplication) getApplication(), this);
	}

	@Override
	public void finishStep(String result) {
		FinanceApplication app = (FinanceApplication) getApplication();
		((AbstractStep) app.getCurrentTransaction().getCurrentStep()).finish(this, result);
		finish();
	}

	@Override
	public void runOnUi(Runnable r) {
		// Lets a controller calling from another thread reach the TextView on the main thread.
		runOnUiThread(r);
	}

	@Override
	public void onCommunicationStateChanged(int state) {
		System.out.println("  communication state " + state);
	}

	@Override
	public void showInfo(String msg) {
		info.setText(msg);
		System.out.println("  screen: " + msg);
	}

	@Override
	public void onCommunicationFinish(int result, String msg) {
		System.out.println("  communication finished: " + result + (msg == null ? "" : " " + msg));
	}
}
