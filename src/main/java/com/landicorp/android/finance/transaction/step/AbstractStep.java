/*
 * Base class for transaction steps: it holds their configuration and runs the finish path they
 * share. execute records the context and makes this the current step before the subclass's
 * onExecute runs. The subclass must later call finish, which runs the interceptors against that
 * stored context and then reports the result to the listener set through setOnFinishListener.
 * Conditions are evaluated only when a caller asks through checkConditions.
 */
package com.landicorp.android.finance.transaction.step;

import android.app.Activity;
import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.step.condition.TransactionStepCondition;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The common part of the steps: id, field, params, results, conditions and interceptors. A step
 * runs only when all its conditions hold; when it finishes, its interceptors run in order until
 * one answers other than "success".
 */
public abstract class AbstractStep implements TransactionStep {
	private String id;
	private String fieldId;
	private boolean anonymous;
	private int index;
	private Map<String, String> parameters = new LinkedHashMap<String, String>();
	private List<TransactionStepResult> results = new ArrayList<TransactionStepResult>();
	private List<TransactionStepCondition> conditions = new ArrayList<TransactionStepCondition>();
	private List<TransactionStepInterceptor> interceptors = new ArrayList<TransactionStepInterceptor>();
	private OnStepFinishListener listener;
	private TransactionContext context;

	public AbstractStep(String id, String fieldId, boolean isAnonymous) {
		this.id = id;
		this.fieldId = fieldId;
		this.anonymous = isAnonymous;
	}

	protected abstract void onExecute(TransactionContext context);

	@Override
	public void execute(TransactionContext context) {
		// Kept for runInterceptors, so finish works only after execute has run on this instance.
		this.context = context;
		context.setCurrentStep(this);
		onExecute(context);
	}

	@Override
	public void executeOnBack(TransactionContext context) {
		// Going back to a step runs it exactly as going forward does.
		execute(context);
	}

	public boolean checkConditions(TransactionContext context) {
		for (TransactionStepCondition condition : conditions) {
			// The first failing condition stops the check, and a step with no conditions always
			// passes.
			if (!condition.execute(context))
				return false;
		}
		return true;
	}

	protected void finish(String result) {
		runInterceptors();
		// isFieldType tells the listener whether this step fills a field.
		listener.onStepFinish(result, isFieldType());
	}

	public void finish(Activity activity, String result) {
		runInterceptors();
		listener.onStepFinish(activity, result, isFieldType());
	}

	private void runInterceptors() {
		for (TransactionStepInterceptor interceptor : interceptors) {
			// An interceptor answering anything but "success", null included, skips the rest; the
			// step's own result is still reported afterwards.
			if (!"success".equals(interceptor.intercept(context)))
				break;
		}
	}

	protected void exception() {
		finish("exception");
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	@Override
	public void getParameters(Map<String, String> params, DataManager manager) {
		// The raw configured values go in unresolved and overwrite entries of the same name
		// already in params; the manager is not used here.
		params.putAll(parameters);
	}

	@Override
	public void addResult(TransactionStepResult result) {
		results.add(result);
	}

	@Override
	public TransactionStepResult getResult(String resultKey) {
		for (TransactionStepResult result : results) {
			// When several results share a name, the first one added is returned.
			if (result.getName().equals(resultKey))
				return result;
		}
		return null;
	}

	@Override
	public void addCondition(TransactionStepCondition condition) {
		conditions.add(condition);
	}

	@Override
	public void addInterceptor(TransactionStepInterceptor interceptor) {
		interceptors.add(interceptor);
	}

	@Override
	public boolean isFinal() {
		return false;
	}

	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isAnonymous() {
		return anonymous;
	}

	@Override
	public boolean isFieldType() {
		return fieldId != null;
	}

	@Override
	public String getFieldName() {
		return fieldId;
	}

	@Override
	public void setOnFinishListener(OnStepFinishListener listener) {
		this.listener = listener;
	}

	@Override
	public AbstractStep clone() {
		try {
			return (AbstractStep) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
