/*
 * Keeps one transaction's state in memory, except for the persistent and reversal stores, which
 * are SyncedSettings objects that changes are written through and whose sync methods are called
 * separately. Steps read and write values, attributes and packet fields; setCurrentStep rebuilds
 * the parameter map from each new step, and saveFieldValue files a value under that step's field
 * name. A silence context built from it shares the stores, database, handler, activities and PBOC
 * transaction but starts with empty maps.
 */
package com.landicorp.android.finance.transaction;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.step.TransactionStep;
import com.landicorp.android.finance.transaction.util.SyncedSettings;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultTransactionContext implements TransactionContext {
	private final Map<String, String> values = new LinkedHashMap<String, String>();
	private final Map<String, String> attributes = new HashMap<String, String>();
	/**
	 * Insertion order is kept so that send copies the packet fields in the order they were set.
	 */
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	/**
	 * Not final: setCurrentStep swaps in a new map, so a map from getAllParameters belongs to the
	 * step that was current when it was fetched.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();
	private final SyncedSettings persistence;
	private final SyncedSettings reversal;
	private final DatabaseManager dbManager;
	private final Activity homeActivity;
	private Activity topActivity;
	/**
	 * Posts to the main looper by default; a handler set with setMainHandler is also passed on to
	 * silence contexts.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private TransactionStep currentStep;
	private PBOCTransaction pboc;

	public DefaultTransactionContext(Activity homeActivity, Activity topActivity, DatabaseManager dbManager,
			SyncedSettings persistence, SyncedSettings reversal) {
		this.homeActivity = homeActivity;
		this.topActivity = topActivity;
		this.dbManager = dbManager;
		this.persistence = persistence;
		this.reversal = reversal;
	}

	/**
	 * A context for a transaction run without screens (a reversal, a script upload): it shares the
	 * stores, activities and handler, and starts with no values.
	 */
	public DefaultTransactionContext newContextForSilenceTransaction() {
		// The top activity is copied as it is now; a later setTopActivity on either context does
		// not change the other.
		DefaultTransactionContext c = new DefaultTransactionContext(homeActivity, topActivity, dbManager, persistence, reversal);
		c.mainHandler = mainHandler;
		c.pboc = pboc;
		// currentStep is not carried over, so saveFieldValue does nothing in the new context until
		// setCurrentStep is called.
		return c;
	}

	public void setMainHandler(Handler handler) {
		mainHandler = handler;
	}

	@Override
	public Handler getMainHandler() {
		return mainHandler;
	}

	@Override
	public String getValue(String name) {
		return values.get(name);
	}

	@Override
	public void setValue(String name, String value) {
		values.put(name, value);
	}

	@Override
	public Map<String, String> getValues() {
		return values;
	}

	@Override
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	@Override
	public String getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public Map<String, String> getAllParameters() {
		return parameters;
	}

	@Override
	public String getPersistenceValue(String name) {
		return persistence.getValue(name);
	}

	@Override
	public void setPersistenceValue(String name, String value) {
		persistence.setValue(name, value);
	}

	@Override
	public void syncPersistenceValues() {
		persistence.sync();
	}

	@Override
	public String getReversalData(String name) {
		return reversal.getValue(name);
	}

	@Override
	public void setReversalData(String name, String value) {
		reversal.setValue(name, value);
	}

	@Override
	public void clearReversalData() {
		reversal.clear();
	}

	@Override
	public void syncReversalData() {
		reversal.sync();
	}

	@Override
	public String getFieldValue(String field) {
		return fields.get(field);
	}

	@Override
	public void setFieldValue(String field, String value) {
		fields.put(field, value);
	}

	@Override
	public Map<String, String> getFieldValues() {
		return fields;
	}

	@Override
	public void saveFieldValue(String value) {
		// Does nothing when no step is current or the step has no field name; otherwise a later
		// save overwrites the earlier value.
		if (currentStep != null && currentStep.getFieldName() != null)
			fields.put(currentStep.getFieldName(), value);
	}

	@Override
	public void setCurrentStep(TransactionStep step) {
		currentStep = step;
		// A fresh map rather than a cleared one, so the previous step's parameters never mix into
		// this step's, and a map fetched earlier is left as it was.
		parameters = new HashMap<String, String>();
		step.getParameters(parameters, this);
	}

	@Override
	public DatabaseManager getDBManager() {
		return dbManager;
	}

	@Override
	public Activity getTopActivity() {
		return topActivity;
	}

	@Override
	public void setTopActivity(Activity activity) {
		topActivity = activity;
	}

	@Override
	public Activity getHomeActivity() {
		return homeActivity;
	}

	@Override
	public PBOCTransaction getPBOCTransaction() {
		return pboc;
	}

	@Override
	public void setPBOCTransaction(PBOCTransaction pboc) {
		this.pboc = pboc;
	}
}
