/*
 * Turns each line into a GMPublicKeyInfo and identifies it through
 * PublicKeyParameterManager.makeParameterId from its RID and index. Both kinds of CA key are
 * therefore looked up with the same id.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.eptapi.emv.data.GMPublicKeyInfo;
import com.landicorp.android.eptapi.utils.BytesUtil;
import java.util.Map;

/**
 * The SM2 (GM) CA public keys: rid, index and key in hex, found by the same id as the others.
 */
public class GMPublicKeyParameterManager extends BaseParameterManager<GMPublicKeyInfo> {
	private static final GMPublicKeyParameterManager INSTANCE = new GMPublicKeyParameterManager();

	public static GMPublicKeyParameterManager getInstance() {
		return INSTANCE;
	}

	@Override
	protected GMPublicKeyInfo makeParameter(Map<String, String> values) {
		GMPublicKeyInfo info = new GMPublicKeyInfo();
		info.rid = BytesUtil.hexString2Bytes(values.get("rid"));
		// Only the first byte of the index value is kept, e.g. "0A" gives 0x0A.
		info.index = BytesUtil.hexString2Bytes(values.get("index"))[0];
		info.key = BytesUtil.hexString2Bytes(values.get("key"));
		return info;
	}

	@Override
	protected byte[] getParameterId(GMPublicKeyInfo param) {
		return PublicKeyParameterManager.makeParameterId(param.rid, param.index);
	}
}
