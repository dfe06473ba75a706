package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.data.ValueSetterCreator;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins its data values and writes them to the value its spec names.
 */
public class MakeValueStep extends AbstractStep {
	private final String value;
	private String extend;
	private final List<DataConfig> dataConfigs = new ArrayList<DataConfig>();

	public MakeValueStep(String id, String value) {
		super(id, null, false);
		this.value = value;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public void addDataConfig(DataConfig config) {
		dataConfigs.add(config);
	}

	static String join(List<DataConfig> configs, DataManager manager) {
		StringBuilder sb = new StringBuilder();
		for (DataConfig config : configs) {
			String v = config.getValue(manager);
			if (v != null)
				sb.append(v);
		}
		return sb.toString();
	}

	@Override
	protected void onExecute(TransactionContext context) {
		ValueSetterCreator.create(value).setValue(context, join(dataConfigs, context));
		finish("success");
	}
}
