/*
 * Holds what all online transactions share: subclasses implement the flow, records and reversal,
 * while send does the packing. send picks the packet format, optionally advances the trace number,
 * fills the fields, adds the MAC, runs the before-send hook and hands the bytes to Communication,
 * whose worker thread parses the reply back into the context. Every failure ends through
 * Communication.finish, so callers learn the outcome only from its listeners.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.communicate.MacCalculator;
import com.landicorp.android.finance.transaction.communicate.PacketFactory;
import com.landicorp.android.finance.transaction.communicate.X99MacCaculator;
import com.landicorp.android.finance.transaction.step.AbstractStep;
import com.landicorp.android.finance.transaction.step.TransactionStep;
import java.util.Map;

/**
 * The template of an online transaction: the subclass runs its parts, and transfer packs the
 * request from the context's fields, adds the MAC and sends it through Communication.
 */
public abstract class SimpleTransactionController {
	public void startOnlineTransaction(FinanceApplication application, UIController ui) {
		// Runs the application's current transaction; ui is passed on for the subclass to drive
		// the screen.
		doTransaction(ui, application, application.getCurrentTransaction());
	}

	public abstract void startOfflineTransaction(FinanceApplication application, UIController ui);

	protected abstract void doTransaction(UIController ui, FinanceApplication application, Transaction transaction);

	public abstract void saveReversalData();

	public abstract void clearReversalData();

	public abstract boolean saveRecord();

	public abstract boolean saveRecord(String name);

	public abstract boolean saveOfflineRecord();

	protected abstract void setLastError(String error);

	/** The pinpad's MAC key (key area 0) computes the X9.9 MAC. */
	protected MacCalculator getMacCalculator() {
		return defaultMacCalculator();
	}

	/**
	 * Package-level so SilenceTransactionHandler can get a MAC calculator without a controller
	 * instance.
	 */
	static MacCalculator defaultMacCalculator() {
		return new X99MacCaculator(new Pinpad(0, "IPP"));
	}

	/**
	 * Sends the transaction's request; its result reaches the listeners set on Communication. When
	 * saveReversal is set, the reversal data is saved before the request goes out.
	 */
	protected void transfer(Transaction transaction, TransactionContext context, boolean hasMac,
			boolean saveReversal, boolean autoIncreaseTraceNo) {
		// The reversal hook is the subclass's saveReversalData, wrapped in a Runnable only when
		// saveReversal is set.
		send(transaction, context, hasMac ? getMacCalculator() : null, !saveReversal ? null : new Runnable() {
			@Override
			public void run() {
				saveReversalData();
			}
		}, autoIncreaseTraceNo);
	}

	/**
	 * The packet is the config named by the attribute "packet" (the first one without it). Fields
	 * come from the context's field values, then from the delayed make steps, made after the
	 * trace number (persistence value "traceNo") is advanced. The response's fields are put back
	 * into the context's field values.
	 */
	static void send(Transaction transaction, final TransactionContext context, final MacCalculator mac,
			Runnable beforeSend, boolean autoIncreaseTraceNo) {
		Communication communication = Communication.getInstance();
		final ISO8583Packet packet = PacketFactory.getDefaultFactory().createPacket(context.getAttribute("packet"));
		if (packet == null) {
			communication.finish(Communication.RESULT_PACKET_ERROR, "未配置报文格式");
			return;
		}
		if (autoIncreaseTraceNo) {
			String traceNo = context.getPersistenceValue("traceNo");
			// Wraps within 1 to 999999: a stored "000041" becomes "000042", "999999" becomes
			// "000001", and no stored value starts at "000001".
			int next = traceNo == null ? 1 : Integer.parseInt(traceNo) % 999999 + 1;
			context.setPersistenceValue("traceNo", String.format("%06d", next));
			// Synced here, before packing, so the advance does not depend on the request being
			// packed or sent.
			context.syncPersistenceValues();
		}
		byte[] request;
		try {
			for (Map.Entry<String, String> field : context.getFieldValues().entrySet()) {
				// Only numeric keys are packet fields; other entries in the field map are skipped.
				if (field.getKey().matches("\\d+"))
					packet.setField(Integer.parseInt(field.getKey()), field.getValue());
			}
			// Delayed makers run after the plain fields, so a field set by both ends up with the
			// maker's value; makers whose conditions fail are skipped.
			for (TransactionStep step : transaction.getSteps()) {
				if (step instanceof DelayedFieldMaker && ((DelayedFieldMaker) step).isDelayed()
						&& ((AbstractStep) step).checkConditions(context))
					((DelayedFieldMaker) step).makeField(context, packet);
			}
			// An all-zero placeholder reserves the MAC's 8 bytes, which are then written over the
			// last 8 bytes of the request; this relies on field 64 being the last field packed.
			packet.setField(64, mac == null ? null : "0000000000000000");
			request = packet.toBinary();
		} catch (RuntimeException e) {
			communication.finish(Communication.RESULT_PACKET_ERROR, "报文组包错误: " + e.getMessage());
			return;
		}
		if (mac != null) {
			byte[] value = mac.calculateMac(packet, request);
			if (value == null) {
				communication.finish(Communication.RESULT_MAC_ERROR, "MAC计算失败");
				return;
			}
			System.arraycopy(value, 0, request, request.length - 8, 8);
		}
		if (beforeSend != null)
			beforeSend.run();
		communication.transfer(FinanceApplication.getInstance().getSettings(), request, new Communication.ResponseHandler() {
			@Override
			public int onResponse(byte[] data) {
				// Called on Communication's worker thread; the reply is parsed with the request's
				// own format.
				ISO8583Packet response = new ISO8583Packet(packet.getConfig());
				try {
					response.fromBinary(data);
				} catch (RuntimeException e) {
					return Communication.RESULT_PACKET_ERROR;
				}
				// A reply without field 64 is accepted without a MAC check even when the request
				// carried one.
				if (mac != null && response.getField(64) != null && !mac.checkMac(response, data))
					return Communication.RESULT_MAC_ERROR;
				// Reply fields overwrite the context's field values of the same number, and only
				// after parsing and the MAC check have passed.
				for (Map.Entry<Integer, String> field : response.getFields().entrySet())
					context.setFieldValue(String.valueOf(field.getKey()), field.getValue());
				return Communication.RESULT_SUCCESS;
			}
		});
	}
}
