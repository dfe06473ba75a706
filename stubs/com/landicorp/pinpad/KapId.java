// Stand-in for the terminal vendor's pinpad SDK: a key area id.
package com.landicorp.pinpad;

public class KapId {
	public static final KapId GSK_ID = new KapId(0xFF, 0xFF);
	private final int regionId;
	private final int kapNum;

	public KapId(int regionId, int kapNum) {
		this.regionId = regionId;
		this.kapNum = kapNum;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof KapId && ((KapId) o).regionId == regionId && ((KapId) o).kapNum == kapNum;
	}

	@Override
	public int hashCode() {
		return regionId * 31 + kapNum;
	}
}
