/*
 * Composite data element that joins its children's values in the order they were added, skipping
 * nulls, and can trim the result.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.DataManager;
import java.util.ArrayList;
import java.util.List;

/**
 * The values of its sub elements joined in order; absent ones are skipped.
 */
public class DataGroupConfig implements DataConfig {
	private String id;
	private boolean trim;
	private final List<DataConfig> subConfigs = new ArrayList<DataConfig>();

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public void setTrimEnabled(String enable) {
		// Any string other than "true", null included, turns trimming off.
		trim = "true".equals(enable);
	}

	public void addSubDataConfig(DataConfig config) {
		subConfigs.add(config);
	}

	@Override
	public String getValue(DataManager manager) {
		StringBuilder sb = new StringBuilder();
		for (DataConfig config : subConfigs) {
			String v = config.getValue(manager);
			if (v != null)
				sb.append(v);
		}
		// With no children, or with every child absent, the result is an empty string, never null.
		return trim ? sb.toString().trim() : sb.toString();
	}
}
