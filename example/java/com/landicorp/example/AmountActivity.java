/*
 * Shows an amount box and an OK button built in code. On OK, the typed text goes to the running
 * transaction's context, the current step is finished with "success", and the screen closes. The
 * fields are package-private, so the example run can type into them and click without a layout
 * file.
 */
package com.landicorp.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.step.AbstractStep;

/**
 * A UI step's screen: the amount typed in is saved as the step's field, then the step finishes.
 */
public class AmountActivity extends Activity {
	EditText amount;
	Button ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		amount = new EditText(this);
		ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FinanceApplication app = (FinanceApplication) getApplication();
				// The value is saved before the step is finished, so it is already in the context
				// when the transaction moves on.
				app.getTransactionContext().saveFieldValue(amount.getText().toString());
				((AbstractStep) app.getCurrentTransaction().getCurrentStep()).finish(AmountActivity.this, "success");
				finish();
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.addView(amount);
		layout.addView(ok);
		setContentView(layout);
	}
}
