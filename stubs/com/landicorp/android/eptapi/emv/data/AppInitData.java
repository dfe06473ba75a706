// Stand-in for the terminal vendor's EMV kernel SDK: the terminal data for the selected application.
package com.landicorp.android.eptapi.emv.data;

/**
 * Holds the terminal data for one application in public fields; each setter only stores its
 * argument, with no checks or copying.
 */
public class AppInitData {
	public byte[] ddol, appVersion, lmt, tacDefault, tacDenial, tacOnline, tdol, merchantId, merchantName, terminalId, floorLimit;
	public byte percent, maxPercent, categoryCode, riskFlag;

	public void setDDOL(byte[] v) { ddol = v; }
	public void setAppVersion(byte[] v) { appVersion = v; }
	public void setPercent(byte v) { percent = v; }
	public void setLmt(byte[] v) { lmt = v; }
	public void setMaxPercent(byte v) { maxPercent = v; }
	public void setTACDefault(byte[] v) { tacDefault = v; }
	public void setTACDenial(byte[] v) { tacDenial = v; }
	public void setTACOnline(byte[] v) { tacOnline = v; }
	public void setTDOL(byte[] v) { tdol = v; }
	public void setTransactionCategoryCode(byte v) { categoryCode = v; }
	public void setRiskManageCheckFlag(byte v) { riskFlag = v; }
	public void setMerchantID(byte[] v) { merchantId = v; }
	public void setMerchantNameAndLocation(byte[] v) { merchantName = v; }
	public void setTerminalID(byte[] v) { terminalId = v; }
	public void setFloorLimit(byte[] v) { floorLimit = v; }
}
