/*
 * Runs a configured list of steps as a small state machine: each step is started through the
 * context's main handler and reports a result. That result picks the next step from the step's own
 * results, then from the global ones, or else the next index on "success". The finish listeners
 * hear the last result. A run keeps its state in the instance (context, current step, step
 * indexes), which is why TransactionSet hands out copies.
 */
package com.landicorp.android.finance.transaction;

import android.app.Activity;
import android.os.Handler;
import com.landicorp.android.finance.transaction.step.AbstractStep;
import com.landicorp.android.finance.transaction.step.RecordHandler;
import com.landicorp.android.finance.transaction.step.ReversalHandler;
import com.landicorp.android.finance.transaction.step.TransactionStep;
import com.landicorp.android.finance.transaction.step.TransactionStepResult;
import java.util.ArrayList;
import java.util.List;

/**
 * A configured transaction: runs its steps in order from the first, follows each step's results
 * (then the global ones), and ends on a final step or when no step follows.
 */
public class Transaction implements TransactionStepContainer, TransactionStep.OnStepFinishListener {
	private String name;
	/**
	 * Each step's index is its position here, set by addStep, and drives the next-step fallbacks.
	 */
	private List<TransactionStep> steps = new ArrayList<TransactionStep>();
	private TransactionGlobalConfig globalConfig;
	private ReversalHandler reversalHandler;
	private List<RecordHandler> recordHandlers = new ArrayList<RecordHandler>();
	private Transaction parent;
	private TransactionContext context;
	private TransactionStep currentStep;
	private OnTransactionFinishListener finishListener;
	private OnBeforeTransactionFinishListener beforeFinishListener;

	public Transaction(String name) {
		this.name = name;
	}

	/** A copy with its own steps, to be run once. */
	public Transaction copy() {
		// Only the steps are cloned; the global config, reversal handler and record handler list
		// are the same objects as in this transaction.
		Transaction t = new Transaction(name);
		for (TransactionStep step : steps)
			t.addStep(step.clone());
		t.globalConfig = globalConfig;
		t.reversalHandler = reversalHandler;
		t.recordHandlers = recordHandlers;
		return t;
	}

	public String getName() {
		return name;
	}

	public List<TransactionStep> getSteps() {
		return steps;
	}

	public void setGlobalConfig(TransactionGlobalConfig globalConfig) {
		this.globalConfig = globalConfig;
	}

	public void setReversalHandler(ReversalHandler reversalHandler) {
		this.reversalHandler = reversalHandler;
	}

	public ReversalHandler getReversalHandler() {
		return reversalHandler;
	}

	public void addRecordHandler(RecordHandler handler) {
		recordHandlers.add(handler);
	}

	/** A null name finds the record without a name. */
	public RecordHandler getRecordHandlerByName(String name) {
		for (RecordHandler handler : recordHandlers) {
			if (name == null ? handler.getName() == null : name.equals(handler.getName()))
				return handler;
		}
		return null;
	}

	public void initAsSubTransaction(Transaction parent) {
		this.parent = parent;
	}

	public TransactionStep getCurrentStep() {
		return currentStep;
	}

	public void setOnFinishListener(OnTransactionFinishListener listener) {
		finishListener = listener;
	}

	public void setOnBeforeFinishListener(OnBeforeTransactionFinishListener listener) {
		beforeFinishListener = listener;
	}

	@Override
	public TransactionStep getStep(String stepId) {
		for (TransactionStep step : steps) {
			if (stepId.equals(step.getId()))
				return step;
		}
		return null;
	}

	@Override
	public TransactionStep getStep(int index) {
		return index >= 0 && index < steps.size() ? steps.get(index) : null;
	}

	@Override
	public void addStep(TransactionStep step) {
		step.setIndex(steps.size());
		steps.add(step);
	}

	/** The global params become the context's attributes, then the first step runs. */
	public void execute(TransactionContext context) {
		this.context = context;
		if (globalConfig != null)
			globalConfig.applyParameters(context);
		// With no steps the transaction finishes at once with "success".
		runStep(getStep(0), "success");
	}

	private void runStep(final TransactionStep step, String lastResult) {
		// lastResult is the result that led here, so running off the end of the list finishes with
		// it.
		if (step == null) {
			finish(lastResult);
			return;
		}
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// Set before the step runs so the step-finish callbacks, which carry no step, know
				// which step reported.
				currentStep = step;
				if (step instanceof AbstractStep && !((AbstractStep) step).checkConditions(context)) {
					// A step whose conditions fail is skipped as if it had succeeded, e.g. a
					// skipped step 3 moves straight on to step 4.
					runStep(getStep(step.getIndex() + 1), "success");
					return;
				}
				step.setOnFinishListener(Transaction.this);
				step.execute(context);
			}
		};
		Handler handler = context.getMainHandler();
		// With a handler the step starts on a later turn of its looper; without one it runs at
		// once on the caller's thread.
		if (handler != null)
			handler.post(run);
		else
			run.run();
	}

	@Override
	public void onStepFinish(String result, boolean isFieldStep) {
		onStepFinish(currentStep, result);
	}

	@Override
	public void onStepFinish(Activity activity, String result, boolean isFieldStep) {
		// The finished step's activity becomes the top activity before the next step starts.
		context.setTopActivity(activity);
		onStepFinish(currentStep, result);
	}

	private void onStepFinish(TransactionStep step, String result) {
		// A final step ends the transaction with whatever result it gave, without consulting any
		// results.
		if (step.isFinal()) {
			finish(result);
			return;
		}
		TransactionStepResult stepResult = step.getResult(result);
		if (stepResult == null && globalConfig != null)
			stepResult = globalConfig.getResult(result);
		if (stepResult == null) {
			// Example: step 2 reports "cancel" and neither it nor the global config names that
			// result, so the transaction ends with "cancel"; a plain "success" goes on to step 3
			// instead.
			if ("success".equals(result))
				runStep(getStep(step.getIndex() + 1), result);
			else
				finish(result);
			return;
		}
		// The result's action runs before its next step is looked up.
		stepResult.onOccurred(context);
		TransactionStep next = stepResult.getNextStep(step.getIndex(), this);
		// An inline step stands where the step whose result holds it stands.
		if (next != null && !steps.contains(next))
			next.setIndex(step.getIndex());
		// A null next step finishes the transaction with this result.
		runStep(next, result);
	}

	private void finish(String result) {
		if (beforeFinishListener != null)
			beforeFinishListener.onBeforeTransactionFinish(this, context, result);
		if (finishListener != null)
			finishListener.onTransactionFinish(result);
	}

	public interface OnTransactionFinishListener {
		void onTransactionFinish(String finalResult);
	}

	public interface OnBeforeTransactionFinishListener {
		void onBeforeTransactionFinish(Transaction transaction, TransactionContext context, String finalResult);
	}
}
