/*
 * Builds one packet field by joining its data elements through a DataGroupConfig. When not
 * delayed, onExecute stores the joined value as the context's field value. When delayed, the step
 * only finishes, and makeField later computes the value, stores it the same way and also sets it
 * on the packet.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.DelayedFieldMaker;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.communicate.Packet;

/**
 * Builds a packet field from its data values. A delayed one is made while the packet is packed
 * (after the trace number is advanced); the others are stored as the context's field value when
 * the step runs.
 */
public class MakeFieldStep extends AbstractStep implements DelayedFieldMaker {
	private final String field;
	private String extend;
	private boolean delayed;
	private final DataGroupConfig data = new DataGroupConfig();

	public MakeFieldStep(String id, String field) {
		super(id, null, false);
		this.field = field;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public void setDelayed(String delayed) {
		this.delayed = "true".equals(delayed);
	}

	public void addDataConfig(DataConfig config) {
		data.addSubDataConfig(config);
	}

	@Override
	public boolean isDelayed() {
		return delayed;
	}

	@Override
	public void makeField(DataManager packetBuilder, Packet packet) {
		String value = data.getValue(packetBuilder);
		// field must be a decimal field number because it is parsed as an int for the packet; a
		// number the packet's config lacks is dropped by setField but still stored in the manager.
		packetBuilder.setFieldValue(field, value);
		((ISO8583Packet) packet).setField(Integer.parseInt(field), value);
	}

	@Override
	protected void onExecute(TransactionContext context) {
		// A delayed step skips this, so its value is read only when makeField runs.
		if (!delayed)
			context.setFieldValue(field, data.getValue(context));
		finish("success");
	}
}
