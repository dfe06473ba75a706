/*
 * Turns each line into a PublicKeyInfo, with an id built by BytesUtil.merage from the RID bytes
 * and the index byte. makeParameterId is public so callers can build the same id to pass to find.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.android.eptapi.utils.BytesUtil;
import java.util.Map;

/**
 * The CA public keys: rid, index, modulus and exponent in hex. A key's id is its RID and index.
 */
public class PublicKeyParameterManager extends BaseParameterManager<PublicKeyInfo> {
	private static final PublicKeyParameterManager INSTANCE = new PublicKeyParameterManager();

	public static PublicKeyParameterManager getInstance() {
		return INSTANCE;
	}

	public static byte[] makeParameterId(byte[] rid, byte index) {
		return BytesUtil.merage(new byte[][]{rid, {index}});
	}

	@Override
	protected PublicKeyInfo makeParameter(Map<String, String> values) {
		PublicKeyInfo info = new PublicKeyInfo();
		info.rid = BytesUtil.hexString2Bytes(values.get("rid"));
		// Only the first byte of the index value is kept.
		info.index = BytesUtil.hexString2Bytes(values.get("index"))[0];
		info.modulus = BytesUtil.hexString2Bytes(values.get("modulus"));
		info.exponent = BytesUtil.hexString2Bytes(values.get("exponent"));
		return info;
	}

	@Override
	protected byte[] getParameterId(PublicKeyInfo param) {
		return makeParameterId(param.rid, param.index);
	}
}
