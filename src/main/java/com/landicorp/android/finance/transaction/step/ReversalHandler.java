/*
 * Stores the reversal data for a pending request in a fixed order: the store is cleared, filled
 * from the data items by id, tagged with the target transaction under a reserved key, then synced.
 * getLastTarget reads that key back, so it reports the target of the last save until the store is
 * cleared again.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;
import java.util.ArrayList;
import java.util.List;

/**
 * A reversal element: before a request is sent, its data and the name of the reversal transaction
 * to run are saved in the reversal store. The reversal transaction reads them back with
 * ${reversal:id}.
 */
public class ReversalHandler {
	private static final String TARGET_KEY = "__reversal_target__";
	private String target;
	private final List<DataConfig> dataConfigs = new ArrayList<DataConfig>();

	public void setTarget(String target) {
		this.target = target;
	}

	public void addDataConfig(DataConfig config) {
		dataConfigs.add(config);
	}

	public void saveReversalData(TransactionContext context) {
		// Clearing first keeps ids from an earlier reversal out of this one.
		context.clearReversalData();
		for (DataConfig data : dataConfigs)
			context.setReversalData(data.getId(), data.getValue(context));
		// The target is written after the data, so a data item whose id equals the reserved key
		// cannot overwrite it.
		context.setReversalData(TARGET_KEY, target);
		context.syncReversalData();
	}

	/** The reversal transaction still to be sent, or null. */
	public static String getLastTarget(TransactionContext context) {
		return context.getReversalData(TARGET_KEY);
	}
}
