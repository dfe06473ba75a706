// Stand-in for the terminal vendor's EMV kernel SDK: the transaction data the kernel fills.
package com.landicorp.android.eptapi.emv.data;

/**
 * Holds transaction results in public fields with fixed-size defaults; copyFrom shares the other
 * instance's arrays instead of copying them.
 */
public class TransData {
	public byte[] tsi = new byte[2], tvr = new byte[5], issSrptRslt = new byte[0], arc = new byte[2], ac = new byte[8],
			issAppDt = new byte[8], unpreNumber = new byte[4], atc = new byte[2], aip = new byte[2], cvmr = new byte[3];
	public int numIssSrptRslt, cidFlag;
	public byte cid;

	public void copyFrom(TransData o) {
		tsi = o.tsi; tvr = o.tvr; issSrptRslt = o.issSrptRslt; arc = o.arc; ac = o.ac; issAppDt = o.issAppDt;
		unpreNumber = o.unpreNumber; atc = o.atc; aip = o.aip; cvmr = o.cvmr;
		numIssSrptRslt = o.numIssSrptRslt; cidFlag = o.cidFlag; cid = o.cid;
	}

	public byte[] getTSI() { return tsi; }
	public byte[] getTVR() { return tvr; }
	public byte[] getIssSrptRslt() { return issSrptRslt; }
	public int getNumIssSrptRslt() { return numIssSrptRslt; }
	public byte[] getARC() { return arc; }
	public byte[] getAC() { return ac; }
	public byte[] getIssAppDt() { return issAppDt; }
	public int getCIDFlag() { return cidFlag; }
	public byte getCID() { return cid; }
	public byte[] getUnpreNumber() { return unpreNumber; }
	public byte[] getATC() { return atc; }
	public byte[] getAIP() { return aip; }
	public byte[] getCVMR() { return cvmr; }
}
