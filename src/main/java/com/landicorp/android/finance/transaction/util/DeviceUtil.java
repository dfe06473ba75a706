/*
 * Reads the ro.epay.platform.name property through SystemPropertiesProxy and treats values
 * starting with AND-Q2 as the V3 platform; a null result counts as not V3.
 */
package com.landicorp.android.finance.transaction.util;

import android.content.Context;

import com.landicorp.android.eptapi.utils.Log;

public class DeviceUtil {

    private static String TAG = "DeviceUtil";

    /**
     * 判断是否是v3平台的机型
     *
     * @return v3平台机型返回true, 否则返回false
     */
    public static boolean isV3Platform(Context context){
        String platform = SystemPropertiesProxy.get(context,
                "ro.epay.platform.name");
        Log.i(TAG, "isV3Platform platform:" + platform);
        if(platform != null){
            return platform.startsWith("AND-Q2");
        }

        return false;
    }
}
