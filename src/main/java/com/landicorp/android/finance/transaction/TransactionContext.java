/*
 * Extends the data stores with what a running transaction and its steps share: whole value, field
 * and parameter maps, syncing of the persistent and reversal stores, the running step, the home
 * and top activities, the main-thread handler and the PBOC transaction.
 */
package com.landicorp.android.finance.transaction;

import android.app.Activity;
import android.os.Handler;
import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.finance.transaction.step.TransactionStep;
import java.util.Map;

/**
 * The state of one running transaction: values, attributes (the global params), the parameters of
 * the running step, the persistent and reversal stores, the packet fields and the activities.
 */
public interface TransactionContext extends DataManager {
	Map<String, String> getValues();

	Map<String, String> getFieldValues();

	void syncPersistenceValues();

	void clearReversalData();

	void syncReversalData();

	/** Stores value under the running step's field. */
	void saveFieldValue(String value);

	/**
	 * DefaultTransactionContext also rebuilds the step parameters here.
	 */
	void setCurrentStep(TransactionStep step);

	Map<String, String> getAllParameters();

	Activity getTopActivity();

	void setTopActivity(Activity activity);

	Activity getHomeActivity();

	Handler getMainHandler();

	PBOCTransaction getPBOCTransaction();

	void setPBOCTransaction(PBOCTransaction pboc);
}
