/*
 * Runs another transaction, looked up by the configured name, as a nested sub-transaction and
 * finishes this step with that sub-transaction's final result. Before the sub-transaction starts,
 * the application's current transaction and context are switched to the new ones. This step's
 * parameters are resolved against the parent context and written into the child context. When the
 * sub-transaction ends, a before-finish hook copies child values back under a prefix, and a finish
 * hook restores the parent transaction and context before completing this step.
 */
package com.landicorp.android.finance.transaction.step;

import android.text.TextUtils;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.data.ValueSetter;
import com.landicorp.android.finance.transaction.data.ValueSetterCreator;

import java.util.Map;

/**
 * 导入步骤，以子交易方式执行指定名称的交易
 */
public class ImportStep extends AbstractStep {
    private String transactionName;

    /**
     * Key looked up in the sub-transaction's context; its value, if non-empty, becomes the prefix
     * for values copied back to the parent.
     */
    private String SUB_TRANS_CONTEXT_PREFIX = "SUB_TRANS_CONTEXT_PREFIX";

    public ImportStep(String id) {
        super(id, null, false);
    }

    @Override
    protected void onExecute(final TransactionContext context) {
        final FinanceApplication application = (FinanceApplication) context.getTopActivity().getApplication();
        final Transaction currentTransaction = application.getCurrentTransaction();
        // A null result means no transaction exists under this name, so the step ends at once with
        // a distinct result.
        final Transaction transaction = application.createTransaction(getTransactionName());
        if (transaction == null) {
            finish("transactionNotFound");
            return;
        }
        transaction.setOnFinishListener(new Transaction.OnTransactionFinishListener() {
            @Override
            public void onTransactionFinish(String finalResult) {
                Log.d("LastTransactionResult", "result");
                // Restoring the parent context and transaction before finish ensures the next step
                // runs against the parent state, not the finished child's.
                application.setTransactionContext(context);
                application.setCurrentTransaction(currentTransaction);
                ImportStep.this.finish(finalResult);
            }
        });
        transaction.setOnBeforeFinishListener(new Transaction.OnBeforeTransactionFinishListener() {
            @Override
            public void onBeforeTransactionFinish(Transaction transaction, TransactionContext c,
                                                  String finalResult) {
                String subTransContextPrefix = c.getValue(SUB_TRANS_CONTEXT_PREFIX);
                // Without a prefix, no child values reach the parent context.
                if (TextUtils.isEmpty(subTransContextPrefix)) {
                    return;
                }
                Map<String, String> values = c.getValues();
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    // For example, prefix "sub_" and child key "amount" store the value as
                    // "sub_amount" in the parent context.
                    context.setValue(subTransContextPrefix + entry.getKey(), entry
                            .getValue());
                }
            }
        });
        // The child context shares the parent's activities and main handler but starts with its
        // own value set.
        DefaultTransactionContext c = application.createTransactionContext(context.getHomeActivity(),
                context.getTopActivity());
        c.setMainHandler(context.getMainHandler());
        Map<String, String> params = context.getAllParameters();
        for (Map.Entry<String, String> param : params.entrySet()) {
            ValueSetter setter = ValueSetterCreator.create(param.getKey());
            // The value is read from the parent context and written into the child context.
            setter.setValue(c, ValueGetterCreator.create(param.getValue()).getValue(context));
        }
        // Linking and switching application state must precede execute, since the child reads the
        // current transaction and context from the application.
        transaction.initAsSubTransaction(currentTransaction);
        application.setTransactionContext(c);
        application.setCurrentTransaction(transaction);
        transaction.execute(c);
    }

    public String getTransactionName() {
        return transactionName;
    }

    /***
     * 设置被导入的交易名称
     *
     * @param transactionName
     */
    public void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }
}
