/*
 * Decides what follows each exchange with the host. A failed exchange keeps the reversal data and
 * ends the step with "error". Any answer clears it; only response code 00 with a saved record
 * moves on to the next step, and anything else ends with "fail". A failed reversal is sent again
 * until the count reaches the maximum.
 */
package com.landicorp.example;

import com.landicorp.android.finance.transaction.DefaultTransactionController;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.UIController;

/**
 * The app's result handling: an answer with response code 00 is kept as a record, any answer
 * clears the reversal, no answer keeps it for the next transaction.
 */
public class SaleController extends DefaultTransactionController {
	@Override
	protected void handleTransferResult(UIController ui, int result, String msg, Transaction transaction,
			TransactionContext context, NextStepInvoker invoker) {
		// A nonzero result means no answer arrived, so clearReversalData is skipped and the
		// reversal stays pending.
		if (result != 0) {
			setLastError(msg);
			ui.finishStep("error");
			return;
		}
		clearReversalData();
		String code = context.getFieldValue("39");
		ui.showInfo(getDescription(code));
		if ("00".equals(code) && saveRecord())
			invoker.invoke();
		else
			ui.finishStep("fail");
	}

	@Override
	protected void handleReversalTransferResult(UIController ui, int result, String msg, Transaction transaction,
			TransactionContext context, NextStepInvoker invoker) {
		if (result == 0) {
			clearReversalData();
			invoker.invoke();
		} else if (countReversalTimes() < getMaxReversalTimes()) {
			// Sends the reversal again; e.g. a count of 2 with a maximum of 3 tries once more,
			// while a count of 3 gives up below.
			transfer(transaction, context, true, false, false);
		} else {
			setLastError("冲正失败: " + msg);
			ui.finishStep("error");
		}
	}

	@Override
	protected void onRecordSaveFail(String recordName, TransactionContext context) {
		setLastError("记录保存失败");
	}
}
