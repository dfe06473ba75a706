/*
 * Computes and checks ISO 8583 message MACs on the pinpad, opening it for each calculation and
 * closing it afterwards.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;

public class X99MacCaculator implements MacCalculator{
	
	private Pinpad pinpad;
	
	public X99MacCaculator(Pinpad pinpad) {
		this.pinpad = pinpad;
	}

	@Override
	public byte[] calculateMac(ISO8583Packet package1, byte[] data) {
		if(!pinpad.open()){
			return null;
		}
		byte[] mac = new byte[8];
		// MAC is computed over the data without its trailing 8 bytes
		byte[] szBuffer = BytesUtil.subBytes(data, 0, data.length - 8 );
		//    进行MAC计算
		mac = pinpad.calcMAC(0, 0x6c, szBuffer);
		pinpad.close(); //关闭密码控制句柄
		return mac;
	}
	@Override
	public boolean checkMac(ISO8583Packet package1, byte[] data) {
		byte[] mac = calculateMac(package1,data);
		if(mac == null){
			return false;
		}
		int offset = data.length - mac.length;
		for(int i=0;i<mac.length;i++){
			if(mac[i] != data[i+offset]){
				return false;
			}
		}
		return true;
	}
	@Override
	public boolean isBeforeToBinary() {
		return false;
	}

}
