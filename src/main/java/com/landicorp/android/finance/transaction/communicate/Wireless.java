/*
 * Manages the device's mobile data link and a per-app APN row in the telephony carriers provider,
 * through one shared instance that init must prepare before any other call. setApn and setAuthInfo
 * compare the request with the preferred APN, then find or create a row named after the app
 * package and make it the preferred APN. The id they replace is kept so restore can switch back.
 * Mobile data is turned on and off through reflection on ConnectivityManager. Data-connection
 * events are remapped and passed to one registered listener.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.util.DeviceUtil;
import com.landicorp.android.finance.transaction.util.SystemPropertiesProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * The wireless device
 * 
 */
public class Wireless  implements CommunicationDevice {
	private static final String TAG = "Wireless";
	private static final Uri APN_LIST_URI = Uri.parse("content://telephony/carriers");
	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	private TelephonyManager tm;
	private ConnectivityManager cm;
	/**
	 * Preferred APN id seen just before this class switched to its own row; -1 means restore has
	 * nothing to put back.
	 */
	private int defaultApnId = -1;
	private ContentResolver resolver;
	private Context context;
	/**
	 * Cached copy of the app's own APN row; null makes the next initAppAPNInfo query the provider
	 * again.
	 */
	private WirelessInfo lastInfo;
	/**
	 * Set on every preferred-APN write and cleared by the next DISCONNECTED event, so a CONNECTED
	 * event from the old APN is not reported.
	 */
	private boolean isApnChanged;
	/**
	 * Name of the app's own APN row, used as the lookup key in getInfo and appApnExists.
	 */
	private String apnConfigName;
	/** The wireless instance */
	static private Wireless instance = new Wireless();
	
	/** Private constructor,to avoid create object */
	private Wireless() {
	}

	/** 
	 * @return The base instance 
	 */
	static public Wireless getInstance() {
		return instance;
	}

	/** Init the base instance */
	public void init(Context context) {
		// All later provider, telephony and connectivity calls use these fields, so they fail if
		// init has not run.
		resolver = context.getContentResolver();
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		apnConfigName = context.getPackageName();
		this.context = context;
	}

	/**
	 * Returns true when lastInfo holds a valid app APN row, reading it from the provider or
	 * creating it first if needed.
	 */
	private boolean initAppAPNInfo()
	{
		if(lastInfo != null) {
			return true;
		}
		
		lastInfo = getInfo();
		if(lastInfo == null || lastInfo.isValid() == false) {
			if(createApn()) {
				lastInfo = getInfo();
			} else {
				Log.w(TAG, String.format("----------------------create apn fail-[%s]---------------------", apnConfigName));
			}
		}
		
		if(lastInfo != null && lastInfo.isValid()) {
			return true;
		}
		
		return false;
	}

	/**
	 * Makes the cached app row the preferred APN, or succeeds at once if it already is; returns
	 * false when nothing is cached or the row is invalid.
	 */
	private boolean switchToCurrentAppAPN()
	{
		if(lastInfo != null) {
			int defaultId = getDefaultApn();
			if(lastInfo.getId() == defaultId) {
				return true;
			}
			// Saves the id being replaced so restore can bring it back.
			defaultApnId = defaultId;
			if(lastInfo.isValid()) {
				return setDefaultApnId(lastInfo.getId());
			}
		} 
		return false;
	}
	
	/**
	 * Reads the currently preferred APN, but only accepts it when its numeric column matches the
	 * SIM operator code, so a preferred APN left from another SIM counts as unavailable.
	 */
	private WirelessInfo getDefaultApnInfo() {
		Cursor c;
		int id;
		int defaultApnId = getDefaultApn();

		if (defaultApnId == -1) {
			Log.i(TAG, "====defaultApnId == -1");
			return null;
		}

		c = resolver.query(APN_LIST_URI, 
				new String[]{ "_id", "name", "apn", "numeric", "user", "password" }, 
				"_id = " + defaultApnId, 
				null, 
				null);

		if (c != null && c.moveToFirst()) {
			WirelessInfo info = new WirelessInfo();
			id = c.getShort(c.getColumnIndex("_id"));
			String numeric = c.getString(c.getColumnIndex("numeric"));
			
			String simInfo = getSimInfo();
			Log.i(TAG, "====0 simInfo:"+simInfo+", numeric:"+numeric);
			if((numeric != null) && numeric.equals(simInfo)) {
				info.setApn(c.getString(c.getColumnIndex("apn")));
				info.setUser(c.getString(c.getColumnIndex("user")));
				info.setPassword(c.getString(c.getColumnIndex("password")));
				info.setId(id);
				c.close();
				return info;
			} else {
				c.close();
				Log.w(TAG, "getDefaultApnInfo fail ! numeric="+numeric);
				return null;
			}
		}
		if(c != null) {
			c.close();
		}
		Log.w(TAG, "getDefaultApnInfo fail !");
		return null;
	}
	
	/**
	 * Only checks whether a row named after the package exists, with no SIM match, unlike getInfo.
	 */
	private boolean appApnExists() {
		Cursor c;

		c = resolver.query(APN_LIST_URI, 
				new String[]{ "_id", "name", "apn", "numeric", "user", "password" }, 
				"name = '"+ apnConfigName + "'", 
				null, 
				null);

		if (c != null && c.moveToFirst()) {
			c.close();
			return true;
		}
		if(c != null) {
			c.close();
		}
		return false;
	}
	
	/**
	 * Loads the first row named after the package; a row whose numeric does not match the current
	 * SIM is deleted and null returned, so the next createApn builds one for the inserted SIM.
	 */
	private WirelessInfo getInfo() {
		Cursor c;
		int id;

		c = resolver.query(APN_LIST_URI, 
				new String[]{ "_id", "name", "apn", "numeric", "user", "password" }, 
				"name = '"+ apnConfigName + "'", 
				null, 
				null);

		if (c != null && c.moveToFirst()) {
			WirelessInfo info = new WirelessInfo();
			id = c.getShort(c.getColumnIndex("_id"));
			String numeric = c.getString(c.getColumnIndex("numeric"));
			
			if (numeric != null && numeric.equals(getSimInfo())) {
				info.setApn(c.getString(c.getColumnIndex("apn")));
				info.setUser(c.getString(c.getColumnIndex("user")));
				info.setPassword(c.getString(c.getColumnIndex("password")));
				info.setId(id);
				c.close();
				return info;
			} else {
				c.close();
				//Remove invalid apn
				resolver.delete(APN_LIST_URI, "_id=" + id, null);
				return null;
			}
		}
		if(c != null) {
			c.close();
		}
		return null;
	}
	
	/**
	 * Puts back the preferred APN saved by switchToCurrentAppAPN if it is no longer current, stops
	 * listening, and clears the cache and saved id so the next call starts fresh.
	 */
	public void restore() {
		int id = getDefaultApn();
		if(defaultApnId != -1 && id != defaultApnId) {
			setDefaultApnId(defaultApnId);
		}
		stopListen();
		lastInfo = null;
		defaultApnId = -1;
	}
	
	/**
	 * Inserts an app-named APN row for the current SIM; it returns false only when the operator
	 * code or phone type is missing.
	 */
	public boolean createApn() {
		String apn;
		String numeric = getSimInfo();
		apn = getSimApn();
		
		if(numeric == null || numeric.isEmpty() || apn == null || apn.isEmpty()) {
			Log.w(TAG, "Apn create fail / sim info numeric=["+numeric+"] apn=["+apn+"]" );
			return false;
		}
	
		ContentValues values = new ContentValues();
		values.put("name", apnConfigName); //apn name
		values.put("apn", apn);     //apn
		if(DeviceUtil.isV3Platform(context)){
			Log.i(TAG, "==createApn put type");
			values.put("type", "default,supl");
		}
		values.put("numeric", numeric);
		// The operator code is split after three digits, for example "46000" gives mcc "460" and
		// mnc "00".
		values.put("mcc", numeric.substring(0, 3));
		values.put("mnc", numeric.substring(3, numeric.length()));
		// CDMA rows get "card" as both user and password; GSM rows get empty strings.
		values.put("user", apn.equals("CDMA")?"card":"");     //user
		values.put("authtype", 3);
		values.put("password", apn.equals("CDMA")?"card":"");   //password
		
		try {
			resolver.insert(APN_LIST_URI, values);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// True here only means SIM data was present; initAppAPNInfo reads the row back to see
		// whether it exists.
		return true;
	}

	/**
	 * GSM phones get "CMNET" and CDMA phones "CDMA"; any other phone type yields null, which makes
	 * createApn fail.
	 */
	private String getSimApn() {
		String apnName = null;
		int nTmProvider = tm.getPhoneType(); //1：GSM 2：CDMA 0：异常
		if (nTmProvider == TelephonyManager.PHONE_TYPE_GSM) {
			apnName = "CMNET"; 
		} else if (nTmProvider == TelephonyManager.PHONE_TYPE_CDMA) {
			apnName = "CDMA";
		} else if (nTmProvider == TelephonyManager.PHONE_TYPE_NONE) {
			apnName = null; 
		}
		return apnName;
	}

	/**
	 * Returns the _id of the preferred APN, or -1 when there is none or the query throws
	 * SQLException.
	 */
	private int getDefaultApn() {
		Cursor c = null;
		int id = -1;
		try{
			c = resolver.query(PREFERRED_APN_URI, 
					new String[]{ "_id" }, 
					null, 
					null, 
					null);
	
			if (c != null && c.moveToNext()) {
				id = c.getShort(c.getColumnIndex("_id"));
				c.close();
				return id;
			}
			if (c != null) {
				c.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return -1;
	}

	/**
	 * Writes apn_id to the preferred-APN URI and reports success when the follow-up query returns
	 * a cursor.
	 */
	private boolean setDefaultApnId(int id) {
		boolean res = false;
		ContentValues values = new ContentValues();
		values.put("apn_id", id);
		
		try {
			resolver.update(PREFERRED_APN_URI, values, null, null);
			Cursor c = resolver.query(PREFERRED_APN_URI, new String[] {
					"name", "apn" }, "_id=" + id, null, null);
			if (c != null) {
				res = true;
				c.close();
			} 
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Set even if the write failed, so the next CONNECTED event waits for a disconnect first.
		isApnChanged = true;
		return res;
	}
	
	/**
	 * Returns true when the preferred APN already has this name and the app row does not differ;
	 * otherwise ensures the app row exists, makes it preferred and writes the new name into it.
	 */
	public boolean setApn(String apn) {
		WirelessInfo info = getDefaultApnInfo();
		if(info == null) { // SIM or network not ok
			return false;
		} else if(apn == null) {
			apn = "";
		}
		// Names are compared ignoring case: a preferred APN "cmnet" matches a request for "CMNET".
		if(apn.equalsIgnoreCase(info.getApn())) {
			if(!apnChanged(apn)){
				return true;
			}
		}
		if (!initAppAPNInfo()) {
			return false;
		}
		if (!switchToCurrentAppAPN()) {
			return false;
		}
		if (apn.equalsIgnoreCase(lastInfo.getApn())) {
			return true;
		}

		ContentValues values = new ContentValues();
		values.put("apn", apn); // apn

		try {
			return resolver.update(APN_LIST_URI, values, "_id="
					+ lastInfo.getId(), null) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Runs after the update whether it succeeded or threw, so lastInfo shows what the
			// provider now holds.
			lastInfo = getInfo();
		}

		return false;
	}
	
	/**
	 * False when no app row exists; true when the app row is missing a valid SIM match or its name
	 * differs case-sensitively from apn.
	 */
	private boolean apnChanged(String apn){
		if(!appApnExists()){
			return false;
		}
		WirelessInfo info = getInfo();
		if(info != null && info.isValid()){
			return !apn.equals(info.getApn());
		}
		return true;
	}
	
	/**
	 * Same flow as setApn for user and password, but without the apnChanged check, so a preferred
	 * APN with matching credentials is accepted as it is.
	 */
	public boolean setAuthInfo(String usr, String pwd){
		WirelessInfo info = getDefaultApnInfo();
		if(info == null) { //SIM or network not ok
			return false;
		} else if(usr == null) {
			usr = "";
		} 
		
		if(pwd == null) {
			pwd = "";
		}
		// Null arguments were turned into empty strings above; both values must match, ignoring
		// case, to skip any change.
		if(usr.equalsIgnoreCase(info.getUser()) && pwd.equalsIgnoreCase(info.getPassword())){
			return true;
		}
		if(!initAppAPNInfo()) {
			return false;
		} 
		if(!switchToCurrentAppAPN()) {
			return false;
		}
		if(usr.equalsIgnoreCase(lastInfo.getUser()) && pwd.equalsIgnoreCase(lastInfo.getPassword())) {
			return true;
		}
		
		ContentValues values=new ContentValues();
		values.put("user", usr);	// user
		values.put("password", pwd); // password
		
		try {
			return resolver.update(APN_LIST_URI, values, "_id="+ lastInfo.getId(), null) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			lastInfo = getInfo();
		}
		return false;
	}
	
	/* Changes the state of the wireless module */
	public void enable() {
		setWLMEnabled(true);
	}

	/* Changes the state of the wireless module */
	public void disable() {
		setWLMEnabled(false);
		stopListen();
	}

	/**
	 * Reads onStateChangelistener when each event arrives, so the listener set last by listenState
	 * gets it.
	 */
	private PhoneStateListener stateListener = new PhoneStateListener() {
		public void onDataConnectionStateChanged(int state) {
			notifyState(state, onStateChangelistener);
		}
	};

	private OnStateChangeListener onStateChangelistener;
	
	/* Listens the state changed event */
	synchronized public void listenState(OnStateChangeListener listener) {
		onStateChangelistener = listener;
		// The listener is stored before registering, so the first event already has a target.
		tm.listen(stateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	/* Stop listen */
	synchronized public void stopListen() {
		tm.listen(stateListener, PhoneStateListener.LISTEN_NONE);
	}
	
	/**
	 * Remaps TelephonyManager states to CONNECTED 0, CONNECTING 1, DISCONNECTED 2, SUSPENDED 3;
	 * any other value passes through unchanged.
	 */
	private void notifyState(int state,final OnStateChangeListener listener){
		switch (state) {
		case TelephonyManager.DATA_CONNECTING:
			state = 1;
			break;
		case TelephonyManager.DATA_DISCONNECTED:
			if(isApnChanged){
				isApnChanged = false;
			}
			state = 2;
			break;
		case TelephonyManager.DATA_CONNECTED:
			state = 0;
			break;
		case TelephonyManager.DATA_SUSPENDED:
			state = 3;
			break;
		default:
			break;
		}

		// CONNECTED is not passed on while an APN switch waits for its disconnect, or while no
		// IPv4 mobile address exists yet.
		if(state==0){
			if(isApnChanged){
				return;
			}
			InetAddress address = getAddress();
			if(address == null){
				return;
			} else if(address != null) {
				Log.d(TAG, "-----------------------------------------------------------local address: "+address.toString());
			}
		} 
		
		listener.onStateChanged(state);
	}
	
	/** 开关WLM */
	private boolean setWLMEnabled(boolean bEnabled){


		//得到网络开关
		boolean isEnabled = isNetEnabled();
		// Calls the setter only when the current state differs from the request, and returns the
		// state read before any change.
		if(isEnabled == !bEnabled) {
			setNetEnabled("setMobileDataEnabled", bEnabled); 
		}
		return isEnabled;
	}
	
	//判断网路是否打开
	private boolean isNetEnabled() {
		return isNetEnabled("getMobileDataEnabled");
	}
		
	//判断网路是否打开
	private boolean isNetEnabled(String lpMethod) {

		Class<? extends ConnectivityManager> cmClass = getCM().getClass();
		Class[] argClasses = null;
		Object[] argObject = null;

		// If the reflective call fails, the method reports mobile data as off.
		Boolean isOpen = false;
		try {
			Method method = cmClass.getMethod(lpMethod, argClasses);
			isOpen = (Boolean) method.invoke(getCM(), argObject);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isOpen;

	}
	
	//设置网络的开和关
	private void setNetEnabled(String lpMethod,boolean isEnable) {

		Class<? extends ConnectivityManager> cmClass = getCM().getClass();

		// The setter is looked up with a primitive boolean parameter, so it must match a method
		// taking boolean, not Boolean.
		Class[] argClasses = new Class[1];
		argClasses[0] = Boolean.TYPE;

		try {
			Method method = cmClass.getMethod(lpMethod, argClasses);
			method.invoke(getCM(), isEnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//获取连接管理者
	private ConnectivityManager getCM()
	{
		return cm;
	}
	
	/**
	 * Returns the first non-loopback address on an interface whose name starts with "ppp" or
	 * "rmnet", or null if there is none or listing interfaces fails.
	 */
	public InetAddress getAddress(){
		try {
		    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
		        NetworkInterface intf = en.nextElement();
		        String intfName = intf.getName().toLowerCase();
		        if (intfName.startsWith("ppp") || intfName.startsWith("rmnet")) { // For 3G devices
		            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
		                InetAddress inetAddress = enumIpAddr.nextElement();
		                if (!inetAddress.isLoopbackAddress()) {
		                    String ip = inetAddress.getHostAddress();
							// IPv4 text contains dots and IPv6 uses colons, so this skips IPv6
							// addresses.
							if(!ip.contains(".")){continue;} // For IPv4 // For 3G we use ipv4
		                    	return inetAddress;
		                }
		            }
		        }
		    }
		} catch (SocketException e) {
		    e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only turns mobile data on; APN edits were already written by setApn or setAuthInfo.
	 */
	public boolean applyChange() {
		enable();
		return true;
	}

	@Override
	public boolean isSupport() {
		return true;
	}

	@Override
	public void reset() {
		// disable also stops the phone-state listener, so callers must call listenState again
		// after a reset.
		disable();
		// Polls every 100 ms until mobile data reads as disabled, for at most 10 s, as a disable that
		// fails leaves it on. A reflection failure also reads as disabled, which ends the loop at once.
		long begin = System.currentTimeMillis();
		do {
			SystemClock.sleep(100);
		} while(isNetEnabled() && System.currentTimeMillis() - begin < 10000);
		enable();
	}
	
	/**
	 * Gives the SIM operator code (MCC+MNC) that APN rows are matched against; V3 platforms get it
	 * through getOperatorNumericSelection instead of getSimOperator.
	 */
	private   String getSimInfo() {
		Log.i(TAG, "getSimInfo tm.getSimOperator = "+tm.getSimOperator());
		if(DeviceUtil.isV3Platform(context)){
			return getOperatorNumericSelection();
		}
		return tm.getSimOperator();
	}
	
	private String getOperatorNumericSelection() {
        String[] mccmncs = getOperatorNumeric();
        // Just make sure we don't get null back
        if (mccmncs == null) {
        	Log.d(TAG, "mccmncs == null");
            return "";
        }
        for(String str:mccmncs){
        	Log.d(TAG, "str:"+str);
        }
        // getOperatorNumeric returns at least two slots, so slot 0 is null only when it found no
        // code, which becomes "".
        return mccmncs[0] != null ? mccmncs[0] : "";
    }
	
	
	/**
	 * Read once when the shared instance is built, not again later.
	 */
	private boolean mUseNvOperatorForEhrpd = SystemPropertiesProxy.getBoolean(context, "persist.radio.use_nv_for_ehrpd", false);
	private String[] getOperatorNumeric() {
		ArrayList<String> result = new ArrayList<String>();

		if (mUseNvOperatorForEhrpd) {
			String mccMncForEhrpd = SystemPropertiesProxy.get(context, "ro.cdma.home.operator.numeric", null);
			if (mccMncForEhrpd != null && mccMncForEhrpd.length() > 0) {
				result.add(mccMncForEhrpd);
			}
		}

		String iccOperatorNumeric = getIccOperatorNumeric(tm);
		android.util.Log.e(TAG, "getOperatorNumeric: sub= " + 0 + " mcc-mnc= " + iccOperatorNumeric);
		if (iccOperatorNumeric != null && iccOperatorNumeric.length() > 0) {
			result.add(iccOperatorNumeric);
		}

		// toArray into a length-2 array pads unused slots with null: one found code gives {code,
		// null}, none gives {null, null}; an EHRPD code comes before the ICC one.
		return result.toArray(new String[2]);
	}

	private String getIccOperatorNumeric(TelephonyManager tm){
		try {
			// Calls the hidden getIccOperatorNumeric for subscription 0 through reflection; the
			// listed reflection failures make it return null.
			Method getIccOperatorNumeric = tm.getClass().getDeclaredMethod("getIccOperatorNumeric",
					int.class);
			return (String) getIccOperatorNumeric.invoke(tm,0);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}
}
