/*
 * Base of an action run after a record is saved: subclasses read the data configs gathered here
 * and report success from execute, and when selects between saved and failed records.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.step.DataConfig;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs after a record is saved. when is null to run after a saved record, or "fail" to run after a
 * record that could not be saved.
 */
public abstract class RecordTrigger {
	/**
	 * getDataConfigs returns this list itself, so changes made through it are seen by execute.
	 */
	private final List<DataConfig> dataConfigs = new ArrayList<DataConfig>();
	private String when;

	public List<DataConfig> getDataConfigs() {
		return dataConfigs;
	}

	public void addDataConfig(DataConfig config) {
		dataConfigs.add(config);
	}

	public void setWhen(String when) {
		this.when = when;
	}

	public String getWhen() {
		return when;
	}

	public abstract boolean execute(DataManager context);
}
