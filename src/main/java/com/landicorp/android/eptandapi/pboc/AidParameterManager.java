/*
 * Holds the AID records in one shared instance. Each line becomes an AidParameter, and find
 * compares AID bytes exactly, so a partial AID finds nothing.
 */
package com.landicorp.android.eptandapi.pboc;

import java.util.Map;

/**
 * The terminal's AID list.
 */
public class AidParameterManager extends BaseParameterManager<AidParameter> {
	private static final AidParameterManager INSTANCE = new AidParameterManager();

	public static AidParameterManager getInstance() {
		return INSTANCE;
	}

	@Override
	protected AidParameter makeParameter(Map<String, String> values) {
		return new AidParameter(values);
	}

	@Override
	protected byte[] getParameterId(AidParameter param) {
		return param.getAID();
	}
}
