/*
 * Wraps a PIN pad device behind an API scoped to one key area. It opens the device by name, loads
 * plaintext or encrypted master keys, loads or derives work keys under them, and uses those keys
 * for PIN entry, MAC, track and data encryption and KCV checks. Most device calls run through the
 * inner Executer, which rejects the call when the device is not open, stores the returned code in
 * lastError and turns a zero code into true. Work keys are also written to a static
 * EncryptedKeyCache, and each key-using method first replays the cached entry into the device
 * through reloadKey. PIN entry is asynchronous: device events become INPUTSTATE values that
 * onPinInputed passes to the registered listener.
 */
package com.landicorp.android.eptandapi.pinpad;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.pinpad.BooleanWraper;
import com.landicorp.pinpad.DesMode;
import com.landicorp.pinpad.IntWraper;
import com.landicorp.pinpad.KapId;
import com.landicorp.pinpad.KapInfo;
import com.landicorp.pinpad.KeyCfg;
import com.landicorp.pinpad.KeyHandle;
import com.landicorp.pinpad.KeyInfo;
import com.landicorp.pinpad.MacMode;
import com.landicorp.pinpad.PinEntryCfg;
import com.landicorp.pinpad.PinEntryEvent;
import com.landicorp.pinpad.PinEntryEventListener;
import com.landicorp.pinpad.PinpadCfg;
import com.landicorp.pinpad.PinpadDevice;
import com.landicorp.pinpad.PinpadInfo;
import com.landicorp.pinpad.TusnInfo;

import java.util.Arrays;

/**
 * <p>Pin键盘操作类</P>
 * 
 * <p>
 * 所有的密钥都存储在PinPad内部，你只是通过密钥句柄来操作密钥<br>
 * 密钥体系的说明<br>
 * 本类支持两种密钥体系，用于数据加解密的工作密钥和用于保护该工作密钥的主密钥。<br>
 * 使用步骤<br>
 *  1、导入密钥，使用<b>loadMainKey</b>等函数导入密钥<br>
 *  2、切换到工作模式，使用<b>switchToWorkMode</b>切换到工作模式<br>
 *  3、导入工作密钥，具体见{@link Pinpad#loadWorkKey}方法说明<br>
 *  4、导入用户密码，使用inputPin获取用户密码{@link Pinpad#inputOnlinePin(byte[], int)}<br>
 *  </P>
 *
 */
public class Pinpad {
	/**
	 * Key types are aliased in pairs: KEYTYPE_MASTER_KEY and KEYTYPE_MAIN_KEY are both 0, and
	 * KEYTYPE_TD_KEY_2 and KEYTYPE_ENC_DEC_KEY are both 4. A switch can therefore use only one
	 * name of each pair. The INPUTSTATE values are the states passed to onPinInputed, which picks
	 * the listener callback from them.
	 */
	public static final int 
		/**主密钥类型*/
			KEYTYPE_MASTER_KEY = 0,
			/**主密钥类型*/
			KEYTYPE_MAIN_KEY = 0,
			/**MAC密钥类型*/
			KEYTYPE_MAC_KEY = 1,
			/**PIN密钥类型*/
			KEYTYPE_PIN_KEY = 2,
			/**磁道密钥类型*/
			KEYTYPE_TD_KEY = 3,
			/**加密解密密钥类型*/
			KEYTYPE_TD_KEY_2 = 4,
			/**加密解密密钥类型*/
			KEYTYPE_ENC_DEC_KEY = 4,
	
	/**密码输入成功*/
	INPUTSTATE_SUCCESS = 0,
	/**密码正在输入*/
	INPUTSTATE_INPUTING = 1,
	/**密码输入错误*/
	INPUTSTATE_ERROR = 2,
	/**密码输入取消*/
	INPUTSTATE_CANCEL = 3;

	/**MAC计算模式*/
	public static final int
	/**MAC填充模式1*/
	MAC_PADDING_MODE_1 = 0x00,
	/**MAC填充模式2*/
	MAC_PADDING_MODE_2 = 0x10,
	/**MAC算法：ISO9797*/
	MAC_ALG_ISO9797 = 0x00,
	/**MAC算法：AES*/
	MAC_ALG_AES = 0x01,
	/**MAC算法：TDES CBC*/
	MAC_ALG_TDES_CBC = 0x02,
	/**MAC算法：SM4*/
	MAC_ALG_SM4 = 0x03,
	/**MAC计算使用线路加密*/
	MAC_USE_ROUTEENC = 0x100,
	/**磁道加密使用线路加密*/
	MAGTRACK_USE_ROUTEENC = 0x100;
	
	/*****************************************
	 * Pinpad错误码
	 *****************************************/
	public static final int 
	/**无错误*/			ERROR_NONE = 0x00,
	/**一般错误*/			ERROR_ERROR = 0x01,
	/**用户取消*/ERROR_ABOLISH = 0x1b,
	/**错误码基值*/ERROR_BASE = 0x20,
	/**用户指定名称的pinpad不存在*/ERROR_NO_SUCH_PINPAD = 0x20 ,					 
	/**PINPAD调用失败，无效实参*/	ERROR_INVALID_ARGUMENT = 0x21,     
	/**空间不足*/					ERROR_NO_ENOUGH_SPACE = 0x22,
	/**超时*/						ERROR_TIME_OUT = 0x23,            
	/**通讯错误*/					ERROR_COMM_ERR = 0x24,             
	/**当前PINPAD版本不支持该功能*/	ERROR_UNSUPPORTED_FUNC = 0x25,    
	/**PINPAD忙碌*/					ERROR_BUSY = 0x26,                
	/**无指定密钥*/					ERROR_NO_SUCH_KEY = 0x27,         
	/**敏感服务认证错误*/			ERROR_FAIL_TO_AUTH = 0x29,             
	/**PIN输入时，用户按键取消退出*/ERROR_CANCELLED_BY_USER = 0x2a,    
	/**无PIN*/						ERROR_NO_PIN_ENTERED = 0x2b,          
	/**DUKPT计数器溢出*/			ERROR_DUKPT_COUNTER_OVERFLOW = 0x2c,  
	/**不可重复打开PinPad*/			ERROR_REOPEN_PINPAD = 0x2d,           
	/**PINPAD模块状态错误*/			ERROR_BAD_STATUS = 0x2e,              
	/**密钥用途错误*/				ERROR_BAD_KEY_USAGE = 0x2f,           
	/**密钥使用模式错误*/			ERROR_BAD_MODE_OF_KEY_USE = 0x30,     
	/**无效的密钥句柄*/				ERROR_INVALID_KEY_HANDLE = 0x31,      
	/**指定的密钥区不存在*/			ERROR_NO_SUCH_KAP = 0x32,             
	/**密钥区已经存在*/				ERROR_KAP_ALREADY_EXIST = 0x33,       
	/**密钥用途与用途模式不匹配*/	ERROR_KEY_USAGE_AND_MODE_OF_USE_NOT_MATCH = 0x34,
	/**引用到密钥区之外的密钥*/		ERROR_REFER_TO_KEY_OUTSIDE_KAP = 0x36, 
	/**没有权限访问PINPAD*/			ERROR_PERMISSION_DENY = 0x3e,         
	/**没有权限访问该密钥区*/		ERROR_ACCESSING_KAP_DENY = 0x3f,      
	/**指定(认证的)密钥区不兼容*/	ERROR_WRONG_KAP_MODE = 0x40,          
	/**PIN输入调用太频繁*/			ERROR_PIN_ENTRY_TOO_FREQUENTLY = 0x48,
	/**DUKPT机构尚未初始化*/			ERROR_DUKPT_NOT_INITED = 0x49,       
	/**密钥系统不兼容*/				ERROR_INCOMPATIBLE_KEY_SYSTEM = 0x4a, 
	/**密钥格式太简单*/				ERROR_ENC_KEY_FMT_TOO_SIMPLE = 0x4b,
	/**密钥值重复*/					ERROR_SAME_KEY_VALUE_DETECTED = 0x4c,
	/**密钥打包错误*/				ERROR_KEYBUNDLE_ERR = 0x4d,
	/**磁道加密调用太频繁*/	ERROR_ENCRYPT_MAG_TRACK_TOO_FREQUENTLY = 0x4e,
	
	
   /*****************************************
    * 扩展错误码，PIN输入过程中使用
    *****************************************/
	/**PIN输入超时*/ EXTEND_ERR_INPUT_TIMEOUT = 0xff01,
    /**PIN输入时，界面与PinpadSever之间通讯上失败了*/ EXTEND_ERR_INPUT_COMM_ERR = 0xff02,	
    /**未知的PIN输入错误*/ EXTEND_ERR_INPUT_UNKNOWN = 0xff03;

    /**密钥区ID*/
    private int kapid;

    public static final int KEYOFFSET_MAINKEY = 1;
    public static final int KEYOFFSET_PINKEY = 100;
    public static final int KEYOFFSET_MACKEY = 108;
    public static final int KEYOFFSET_TDKEY = 116;

    /**
     * Holds the code from the last Executer run or PIN entry event. getLastError returns it, and
     * onPinInputed passes it to onError, so it must be set before an error state is dispatched.
     */
    private int lastError;

    /**是否正在输入PIN*/
    private boolean isInputing = false;

    /**输入限制，［0］最小限制－默认为0，［１］最大限制－默认为６*/
    private byte[] lenLimit = new byte[]{0,6};

    /**超时时间*/
    private int timeout = 60;

    /**
     * Final and passed to PinpadDevice.openDevice by open, so an instance always reopens the same
     * named device.
     */
    private final String deviceName;

    /**
     * Null until open succeeds and again after close. Executer.execute and startPinEntry check it
     * and fail with ERROR_INVALID_KEY_HANDLE while it is null.
     */
    private PinpadDevice device;

    /**
     * True only when the device name is exactly "IPP". It selects reaction mode 0x0f, instead of
     * 0x00, for both online and offline PIN entry.
     */
    private boolean isIpp;

	/**
	 * Static, so every Pinpad instance shares one cache, keyed by kapid and key id. The default
	 * NullEncryptedKeyCache is used until setEncryptedKeyCache replaces it.
	 */
	private static EncryptedKeyCache keyCache = new NullEncryptedKeyCache();
    /**
     * 设置密文密钥存储缓存，用于暂时存储部分密文密钥<br>
     */
    public static void setEncryptedKeyCache(EncryptedKeyCache cache) {
		// Takes effect for all instances on their next key load, reload, delete or format.
		Pinpad.keyCache = cache;
	}
    
    /**
     * Static key usage byte used by loadMainKey and by the non-DUKPT branch of loadEncryptMainKey.
     * It starts at 0x0C.
     */
    private static byte DEFAULT_KEY_USAGE_FOR_LOADMAINKEY = 0x0C;
    /**
     * 设置导入主密钥时使用的密钥用途，使主密钥可用于EPP加密导入密钥
     */
    public static void setEncryptKeyEnabledForEPP() {
    	// Changes the static usage for all instances, and only for keys loaded after this call.
    	// There is no shown method that sets it back to 0x0C.
    	DEFAULT_KEY_USAGE_FOR_LOADMAINKEY = 0x31;
    }

    /**
     * Static key algorithm letter, 'T' by default and 'M' when SM4 is enabled. It goes into every
     * KeyCfg built here and decides the KCV length and the 8- or 16-byte block size.
     */
    private static char DEFAULT_KA = 'T';
    /** 设置SM4算法开关<br>*/
    public static void setSM4Enabled(boolean enabled){
    	// Enabling SM4 also switches calcMAC, encryptMagTrack, encryptData and decryptData to
    	// 16-byte blocks, and makes the mode-based calcMAC always request MAC_ALG_SM4.
    	if(enabled){
    		DEFAULT_KA = 'M';
    	}else{
    		DEFAULT_KA = 'T';
    	}
    }
    public static boolean isSM4Enabled(){
    	if(DEFAULT_KA =='M'){
    		return true;
    	}
    	return false;
    }

    /**
     * Read only by loadEncryptMainKey. KS_DUKPT selects key usage 0x01 with mode 'X', and any
     * other value selects the main-key defaults with mode 'D'.
     */
    private int keySystem = KS_MKSK;

    /**密钥系统：本地母密钥*/
    public static final int KS_MKSK = 0;
    /**密钥系统：DUKPT系统*/
    public static final int KS_DUKPT = 1;
    /**密钥系统：标准固定密钥系统*/
    public static final int KS_FIXED_KEY = 2;

    public static final int
        ENC_KEY_FMT_INVALID = -1,
        /**密钥密文格式：普通的EPP密钥格式*/
        ENC_KEY_FMT_NORMAL = 0,
        /**密钥密文格式：工行密钥格式*/
        ENC_KEY_FMT_ICBC = 1,
        /**密钥密文格式：TR31密钥格式*/
        ENC_KEY_FMT_TR31 = 3;

    /**
     * Passed unchanged to loadEncKey for both encrypted work keys and encrypted main keys, so it
     * must be set before those loads.
     */
    private int encKeyFormat = ENC_KEY_FMT_NORMAL;

    /**
     * calcKcvLength picks the KCV length: 8 bytes for algorithm 'A' or 'M', 4 bytes for anything
     * else.
     */
    protected static final int KCV_LEN_DEFAULT = 4;
    protected static final int KCV_LEN_AES_SM4 = 8;

    /**
     * 构造函数，基于指定的密钥区构造一个Pinpad设备<br>
     *
     * @param kapid
     *            密钥区ID
     * @param deviceName
     *            设备名称
     */
    public Pinpad(int kapid, String deviceName) {
        // No device is opened here. Callers must call open before any Executer-based method, or it
        // fails with ERROR_INVALID_KEY_HANDLE.
        this.deviceName = deviceName;
        this.kapid = kapid;

        // deviceName must be non-null, or equals throws a NullPointerException.
        this.isIpp = deviceName.equals("IPP");
    }

    /**
     * 获取内部设备对象
     * @return 内部设备对象，未打开时为null
     */
    public PinpadDevice getInnerDevice() {
        return device;
    }

    /**
     * 创建密钥区，密钥区已存在时不做处理
     * @return 错误码
     */
    private int createKap() {
        // Used by format and loadEncryptMainKey to make sure the key area exists. A missing area
        // is created, an existing one is left as is, and any other lookup error is returned
        // unchanged.
        KapInfo info = new KapInfo();
        int ret = device.getKapInfo(new KapId(0, kapid),
                info);
        // Only the "no such key area" code triggers creation. The code returned is then
        // createKap's result, and 0 from getKapInfo means the area already exists.
        if (ret == ERROR_NO_SUCH_KAP) {
            ret = device.createKap(new KapId(0, kapid),
                    "", null);
        }
        return ret;
    }

    /**
     * 设置密码长度限制<br>
     * <b>注意：必须在inputPin函数调用之前设置，默认最小长度0，最大长度6</b>
     *
     * @param lenLimit　数组，第一个数是最小长度限制，第二个数是最大长度限制
     */
    public void setPinLengthLimit(byte[] lenLimit) {
        // A null array is ignored and the previous limit stays. The array is kept by reference and
        // read at the next startPinEntry.
        if (lenLimit != null) {
            this.lenLimit = lenLimit;
        }
    }

    /**
     * 输入使用工作密钥加密的联机PIN
     * @param workKeyId 密钥区内密钥编号
     */
    public void inputOnlinePin(int workKeyId) {
    	inputOnlinePin(null, workKeyId);
    }

    /**
     * 输入使用工作密钥加密的联机PIN
     * @param panBlock PAN Block数据
     * @param workKeyId 密钥区内密钥编号
     */
    public void inputOnlinePin(byte[] panBlock, int workKeyId) {
    	// Normalises the PAN block to exactly 8 bytes. A null block leaves all 8 bytes zero, a
    	// shorter block is zero-padded at the end, and a longer one is cut to its first 8 bytes.
    	// For example, 5 input bytes copy into positions 0 to 4.
    	byte[] _panBlock = new byte[8];

		if (panBlock != null) {
			System.arraycopy(panBlock, 0, _panBlock, 0,
					panBlock.length < _panBlock.length ? panBlock.length
							: _panBlock.length);
		}
    	
    	// A failed replay of the cached PIN key is reported through the listener's onError with
    	// the reload's error code, and no entry is started.
    	if(!reloadKey(KEYTYPE_PIN_KEY, workKeyId)){
    		onPinInputed(INPUTSTATE_ERROR, 0, null, getLastError());
    		return;
    	}
    	
    	startPinEntry(true, workKeyId, _panBlock);
    }

    /**
     * Builds the entry configuration and hands an event listener to the device. Results arrive
     * later on that listener, except for a closed device or a start failure, which are reported at
     * once through onPinInputed.
     */
    private void startPinEntry(boolean isOnline, int workKeyId, byte[] panBlock) {
	    if (device == null) {
	        // setLastError is called before onPinInputed so that onError receives
	        // ERROR_INVALID_KEY_HANDLE.
	        setLastError(ERROR_INVALID_KEY_HANDLE);
	        onPinInputed(INPUTSTATE_ERROR, 0, null, 0);
	        return;
	    }
	    PinEntryCfg pinEntryConfig = null;
	    if (isOnline) {
	        // Online entry uses algorithm 0x00 with the work PIN key and the 8-byte PAN block. It
	        // passes 0x81 instead of 0x00 in the fifth argument when SM4 is on, then the key
	        // timeout and a fixed 300.
	        pinEntryConfig = new PinEntryCfg(
	           /* algId */ (byte) 0x00,
	           /* pinKeyHandle */ makeKeyHandle(workKeyId),
	           /* panData */panBlock,
	           lenLimit,
	           isSM4Enabled() ? (byte)0x81 : (byte)0x00,
			   (byte) 0x00, timeout, 300 ,
			   /* reactionMode */ isIpp ? 0x0f : 0x00
	           );
	    } else{
	        // Offline entry uses algorithm 0x03 with no key and no PAN data. The inter-key timeout
	        // and reaction mode are set as fields because this constructor does not take them.
	        pinEntryConfig = new PinEntryCfg(
	           /* algId */ (byte) 0x03, null, null,
	           lenLimit );
	        pinEntryConfig.mTimeoutBetweenPinKeys = timeout;
	        pinEntryConfig.mReactionMode = isIpp ? 0x0f : 0x00;
	    }
	
	    // Set before the device call so isInputing reports true while events are pending.
	    // onPinInputed and setLastError clear it again.
	    isInputing = true;
	    int ret = device.startPinEntry(new PinEntryEventListener(){
			@Override
			public int onPinEntryEvent(PinEntryEvent evt) {
				// Maps device states to callbacks. States -1, 2, 3 and 7 become errors with
				// distinct codes, 0 is a key press, 1 is a PIN with a block, 5 is completion with
				// no block, and 4 is cancel. Any other state is ignored.
				switch (evt.mState) {
				case -1: // 未知错误
				case 2:
					// Each case sets lastError first, because onPinInputed hands lastError to
					// onError for error states and clears isInputing.
					setLastError(Pinpad.EXTEND_ERR_INPUT_UNKNOWN);
					onPinInputed(INPUTSTATE_ERROR, 0, null, evt.mKeyCode);
					break;
				case 3: // 输入超时
					setLastError(Pinpad.EXTEND_ERR_INPUT_TIMEOUT);
					onPinInputed(INPUTSTATE_ERROR, 0, null, evt.mKeyCode);
					break;
				case 0: // 正在输入
					setLastError(Pinpad.ERROR_NONE);
					onPinInputed(INPUTSTATE_INPUTING, evt.mPinNumInputed, null,
							evt.mKeyCode);
					break;
				case 1: // 输入完成，有PIN
					setLastError(Pinpad.ERROR_NONE);
					onPinInputed(INPUTSTATE_SUCCESS, evt.mPinNumInputed,
							evt.mPinBlock, evt.mKeyCode);
					break;
				case 7: // 通讯错误
					setLastError(Pinpad.EXTEND_ERR_INPUT_COMM_ERR);
					onPinInputed(INPUTSTATE_ERROR, 0, null, evt.mKeyCode);
					break;
				case 4: // 输入取消
					setLastError(Pinpad.ERROR_NONE);
					onPinInputed(INPUTSTATE_CANCEL, 0, null, evt.mKeyCode);
					break;
				// State 5 reports success with a null block, which onConfirm receives as noPin
				// true.
				case 5: // 输入完成，无PIN
					setLastError(Pinpad.ERROR_NONE);
					onPinInputed(INPUTSTATE_SUCCESS, evt.mPinNumInputed, null,
							evt.mKeyCode);
					break;
				}

				return 0;
			}}, pinEntryConfig);
	    // A nonzero start code is stored and reported as an error, so callers get one error
	    // callback even when no event ever arrives.
	    if (ret != Pinpad.ERROR_NONE) {
	        setLastError(ret);
	        onPinInputed(INPUTSTATE_ERROR, 0, null, 0);
	    }
	}
    /**
     * 输入脱机PIN
     */
    public void inputOfflinePin() {
        // startPinEntry sets the flag again and clears it on failure, so this assignment has no
        // separate effect on the result.
        isInputing = true;
        startPinEntry(false, 0, null);
    }

    /**
     * 从密文密钥缓存中重新装载密钥，缓存中没有该密钥时不做处理
     */
    private boolean reloadKey(int keyType, int keyId) {
    	// Replays a cached encrypted key into the device before use. It returns true, and does
    	// nothing, when the cache has no entry or the entry's key type differs from the one
    	// requested.
    	EncryptedKeyCache.EncryptedKeyInfo keyInfo = keyCache.getKey(kapid, keyId);
    	if (keyInfo == null) {
			return true;
		}
    	byte[] key = keyInfo.getKey();
    	// A keyType of -1, as passed by calcKCV, accepts whatever type the cache recorded.
    	if (keyType == -1) {
			keyType = keyInfo.getKeyType();
		}else {
			if (keyType != keyInfo.getKeyType()) {
				return true;
			}
		}
    	// 1：由generateKey生成的密钥，0：由loadWorkKey导入的密钥
    	if (keyInfo.getType() == 1) {
    		return generateKeyInner(keyInfo.getMainKeyId(), keyType, keyId, key, false);
		}
    	if (keyInfo.getType() == 0) {
    		return loadWorkKeyInner(keyInfo.getMainKeyId(), keyType, keyId, key, false);
		}
    	return true;
	}

	/**
     * 计算MAC值
     * @param mode 计算模式，见{@link #MAC_PADDING_MODE_1}、{@link #MAC_ALG_ISO9797}
     * @param mackeyId 密钥句柄,见{@link #KEYOFFSET_MACKEY}
     * @param data 待计算数据
     * @return null:调用失败,否则内容为MAC值
     */
    public byte[] calcMAC(int mode, int mackeyId, byte[] data) {
    	// Passes a null ICV, so the device uses its default initial vector.
    	return calcMAC(mode, mackeyId, null, data);
    }

    /**
     * 计算MAC值
     * @param mode 计算模式，见{@link #MAC_PADDING_MODE_1}、{@link #MAC_ALG_ISO9797}
     * @param mackeyId 密钥句柄,见{@link #KEYOFFSET_MACKEY}
     * @param icvData 初始向量
     * @param data 待计算数据
     * @return null:调用失败,否则内容为MAC值
     */
    public byte[] calcMAC(final int mode, final int mackeyId, final byte[] icvData, final byte[] data) {
    	// Block length is 16 bytes under SM4 and 8 otherwise. It sizes the returned MAC and the
    	// zero padding applied to the data.
    	final int blockLen = isSM4Enabled() ? 16 : 8;
    	final byte[] mac = new byte[blockLen];
    	if (!reloadKey(KEYTYPE_MAC_KEY, mackeyId)) {
    		return null;
    	}
        return new Executer() {
        	
			@Override
			int onExecute() {
		    	// Decodes mode in nibbles. Bits 8 to 11 enable route encryption, bits 4 to 7 give
		    	// the padding mode and bits 0 to 3 the algorithm. For example, MAC_PADDING_MODE_2
		    	// | MAC_ALG_TDES_CBC | MAC_USE_ROUTEENC = 0x112 gives route encryption true,
		    	// padding 1 and algorithm 2.
		    	boolean useRouteEnc = (mode & 0xF00) > 0;
		    	byte paddingMode = 0;
		    	byte macAlgorthm = 0;
		    	if ((mode & 0xF0) > 0) {
					paddingMode = (byte) ((mode & 0xF0) >> 4);
				}
		    	if ((mode & 0x0F) > 0) {
		    		macAlgorthm = (byte) (mode & 0x0F);
				}
		    	// With SM4 enabled the algorithm nibble is ignored and MAC_ALG_SM4 is always
		    	// requested.
		    	MacMode macMode = new MacMode(paddingMode, isSM4Enabled() ? (byte) MAC_ALG_SM4 : macAlgorthm, (byte)0, useRouteEnc);
		        // check aborts the run with the device's code, so a failed init never reaches
		        // loading or generation.
		        check(device.macInit(macMode, icvData, (char) 0, makeKeyHandle(mackeyId)));
		        // Data is zero-padded up to a whole block before loading. For example, 13 bytes
		        // with an 8-byte block leave a remainder of 5, so 3 zero bytes are appended to
		        // make 16. An exact multiple is sent unchanged, and data must be non-null.
		        int mod = data.length % blockLen;
				if (mod == 0) {
					check(device.macLoadData(data));
				} else {
					check(device.macLoadData(BytesUtil.merage(new byte[][] {
							data, new byte[blockLen - mod] })));
				}
				
		        // A nonzero return makes execute yield false, and the caller gets null instead of
		        // the MAC array.
		        return device.macGenerate(mac);
			}}.execute() ? mac : null;
    }

    /**
     * 计算MAC值
     * @param paddingMode 填充模式
     * @param algorthm MAC算法，见{@link #MAC_ALG_ISO9797}
     * @param userRouteEncryption 是否使用线路加密
     * @param mackeyId 密钥句柄,见{@link #KEYOFFSET_MACKEY}
     * @param data 待计算数据
     * @return null:调用失败,否则内容为MAC值
     */
    public byte[] calcMAC(int paddingMode, int algorthm, boolean userRouteEncryption, int mackeyId, byte[] data) {
    	// Passes a null ICV through to the explicit-parameter overload.
    	return calcMAC(paddingMode, algorthm, userRouteEncryption, mackeyId, null, data);
    }

    /**
     * 计算MAC值
     * @param paddingMode 填充模式
     * @param algorthm MAC算法，见{@link #MAC_ALG_ISO9797}
     * @param userRouteEncryption 是否使用线路加密
     * @param mackeyId 密钥句柄,见{@link #KEYOFFSET_MACKEY}
     * @param icvData 初始向量
     * @param data 待计算数据
     * @return null:调用失败,否则内容为MAC值
     */
    public byte[] calcMAC(final int paddingMode, final int algorthm, final boolean userRouteEncryption, final int mackeyId, final byte[] icvData, final byte[] data) {
    	final int blockLen = isSM4Enabled() ? 16 : 8;
    	final byte[] mac = new byte[blockLen];
    	if (!reloadKey(KEYTYPE_MAC_KEY, mackeyId)) {
    		return null;
    	}
        return new Executer() {
        	
			@Override
			int onExecute() {
				// Unlike the mode-based overload, this one passes the algorithm through as given
				// even when SM4 is enabled. Only the block length and padding follow the SM4
				// switch. Padding and algorithm are cut to their low byte.
				MacMode macMode = new MacMode((byte) (paddingMode & 0xFF), (byte) (algorthm & 0xFF),
						(byte) 0, userRouteEncryption);
				check(device.macInit(macMode, icvData,
						(char) 0, makeKeyHandle(mackeyId)));
		        int mod = data.length % blockLen;
				if (mod == 0) {
					check(device.macLoadData(data));
				} else {
					check(device.macLoadData(BytesUtil.merage(new byte[][] {
							data, new byte[blockLen - mod] })));
				}
				
		        return device.macGenerate(mac);
			}}.execute() ? mac : null;
    }

    /**
     * Every key handle made here lies in this instance's key area, so key ids are interpreted only
     * inside kapid.
     */
    private KeyHandle makeKeyHandle(int keyId) {
        return new KeyHandle(getKapId(), 0, keyId);
    }

    /**
     * 计算KCV
     * @param keyid 密钥句柄
     * @return KCV值，null：调用失败
     */
    public byte[] calcKCV(final int keyid) {
    	// The buffer length follows the current static algorithm: 8 bytes for 'M', 4 for 'T'.
    	final byte[] kcv = new byte[calcKcvLength(DEFAULT_KA)];
    	// Passing -1 replays whichever cached key exists under this id, whatever its type.
    	if (!reloadKey(-1, keyid)) {
    		return null;
    	}
    	return new Executer() {
			
			@Override
			int onExecute() {
				return device.getKcv(makeKeyHandle(keyid), kcv);
			}
		}.execute() ? kcv : null;
    }
    /**
     * 磁道加密
     * @param mode 磁道加密模式，见{@link #MAGTRACK_USE_ROUTEENC}
     * @param tdkeyId 磁道密钥句柄，见{@link #KEYOFFSET_TDKEY}
     * @param data 待加密的磁道数据
     * @return null:调用失败，否则内容为加密后的磁道内容
     */
    public byte[] encryptMagTrack(final int mode, final int tdkeyId, final byte[] data) {
    	final int blockLen = isSM4Enabled() ? 16 : 8;
    	// Output space is the input length plus one block, and the result is cut to the length the
    	// device reports in outLen.
    	final byte[] encryptedTrack = new byte[data.length + blockLen];
    	final IntWraper outLen = new IntWraper();

    	if (!reloadKey(KEYTYPE_TD_KEY, tdkeyId)) {
    		return null;
    	}
        return new Executer() {
        	
			@Override
			int onExecute() {
		    	// Only bits 8 to 11 set the route-encryption flag, but the full mode value,
		    	// including that bit, is also passed as a char.
		    	boolean useRouteEnc = (mode & 0xF00) > 0;

		        return device.encryptMagTrackData(makeKeyHandle(tdkeyId), (char) mode,
		                useRouteEnc, data, outLen, encryptedTrack);
			}}.execute() ? BytesUtil.subBytes(encryptedTrack,0,outLen.getIntValue()) : null;
    }

    /**
     * 数据加密
     * @param keyId 密钥句柄
     * @param data 待加密的数据
     * @return null:调用失败，否则内容为加密后的数据
     */
    public byte[] encryptData(final int keyId, final byte[] data) {
    	final int blockLen = isSM4Enabled() ? 16 : 8;
    	// Buffer is input length plus one block. subBytes trims it to outLen, so the returned
    	// length is whatever the device reports.
    	final byte[] encryptedData = new byte[data.length + blockLen];
    	final IntWraper outLen = new IntWraper();
    	if (!reloadKey(KEYTYPE_ENC_DEC_KEY, keyId)) {
    		return null;
    	}
        return new Executer() {
			@Override
			int onExecute() {
				// The first DesMode byte is 0 here and 1 in decryptData, and that is the only
				// difference between the two methods.
				DesMode desMode = new DesMode((byte)0,(byte)0);
		        return device.calculateDes(makeKeyHandle(keyId), desMode, null, data, outLen, encryptedData);
			}}.execute() ? BytesUtil.subBytes(encryptedData,0,outLen.getIntValue()) : null;
    }
    /**
     * 数据解密
     * @param keyId 密钥句柄
     * @param data 待解密的数据
     * @return null:调用失败，否则内容为解密后的数据
     */
    public byte[] decryptData(final int keyId, final byte[] data) {
    	final int blockLen = isSM4Enabled() ? 16 : 8;
        final byte[] decryptData = new byte[data.length + blockLen];
        final IntWraper outLen = new IntWraper();
    	if (!reloadKey(KEYTYPE_ENC_DEC_KEY, keyId)) {
    		return null;
    	}
        return new Executer() {
			@Override
			int onExecute() {
				DesMode desMode = new DesMode((byte)1,(byte)0);
				return device.calculateDes(makeKeyHandle(keyId), desMode, null, data, outLen, decryptData);
			}}.execute() ? BytesUtil.subBytes(decryptData,0,outLen.getIntValue()) : null;
    }
    /**
     * 重置PINPAD
     * @return 真-重置成功，假-重置失败
     */
    public boolean reset() {
    	// Resets the device with key tones enabled. The result is true only when resetPinpad
    	// returns 0.
    	return new Executer() {
			@Override
			int onExecute() {
				PinpadCfg config = new PinpadCfg();
		        config.mEnableKeyTone = true;
		        return device.resetPinpad(config);
			}}.execute();
    }

    /**
     * 查看PinPad是否打开
     * @return
     * 	  true - PinPad已经打开，否则返回false
     */
    public boolean isOpen() {
        if(this.device != null){
            return true;
        }
        return false;
    }

    /**
     * 打开PinPad设备
     * @return true 打开成功，否则返回false<br>
     */
    public boolean open() {
        // Opening an already open instance returns true without reopening. A null from openDevice
        // leaves the instance closed and returns false.
        if (this.device != null) {
            return true;
        }
        this.device = PinpadDevice.openDevice(this.deviceName);
        if (this.device != null) {
            return true;
        }
        return false;
    }

    /**
     * 关闭PinPad设备
     * @return true 关闭成功，否则返回false<br>
     */
    public boolean close() {
        if (this.device == null) {
            return true;
        }

        // The field is nulled after closing, so later Executer calls fail with
        // ERROR_INVALID_KEY_HANDLE until open is called again. close always returns true.
        this.device.closeDevice();
        this.device = null;
        return true;
    }

    /**
     * 是否正在输入PIN中
     * @return 真-正在输入，假-输入结束/未开始输入
     */
    public boolean isInputing(){
        return isInputing;
    }

    /*************键盘输入PIN监听************************/
    private OnPinInputListener listener = null;
    /**
     * PIN输入事件监听器
     *
     */
    public static abstract class OnPinInputListener {
    	/**
    	 * 输入错误回调函数
    	 * @param errorCode 错误码
    	 */
        protected abstract void onError(int errorCode);

        /**
         * 输入结束回调函数
         * @param pinblock 输入结束的PIN Block，没有PIN时为null
         * @param noPin 是否没有PIN
         */
        protected abstract void onConfirm(byte[] pinblock, boolean noPin);

        /**
         * 输入过程回调函数，输入时每次按键后都会调用此函数
         * @param inputedLen 已输入密码长度
         * @param keyCode 最后一次按键值
        */
        protected abstract void onInput(int inputedLen, int keyCode);

        /**
        	 * 取消输入
        	 */
        protected abstract void onCancel();

    }
    /**
     * 接收Pin输入监听器
     * @param listener 监听器，设置为null取消监听
     */
    public void setOnPinInputListener(OnPinInputListener listener){
        // Read once per event in onPinInputed, so replacing or clearing it takes effect from the
        // next event.
        this.listener = listener;
    }

    /**
     * 装载主密钥，装载后自动切换到工作模式
     * @param keyid 密钥ID号,对应密钥区Ｋｅｙ　ＩＤ号　
     * @param key 密钥数据
     * @return 操作结果，失败时可调用getLastError获取错误码
     */

    public boolean loadMainKey(int keyid, byte[] key){
        // Loads and then switches the key area to work mode.
        return loadMainKey(keyid, key, true);
    }

    /**
     * 装载主密钥
     * @param keyid 密钥ID号,对应密钥区Ｋｅｙ　ＩＤ号　
     * @param key 密钥数据
     * @param autoSwitchMode 下载主密钥后是否自动切换到工作模式
     * @return 操作结果，失败时可调用getLastError获取错误码
     */
    public boolean loadMainKey(final int keyid, final byte[] key, boolean autoSwitchMode) {
    	// The plaintext key is stored under the static main-key usage and algorithm, with mode 'D'
    	// and exportability 'N'.
    	boolean ret = new Executer() {

			@Override
			int onExecute() {
				KeyHandle tmk = makeKeyHandle(keyid);

		        KeyCfg keyConfig = new KeyCfg(DEFAULT_KEY_USAGE_FOR_LOADMAINKEY, DEFAULT_KA,
		                'D', (byte) 0, (byte) 'N');

		        return device.loadPlainTextKey(tmk, keyConfig, key);
			}
    		
    	}.execute();
    	// When switching is requested, the returned value and lastError come from
    	// switchToWorkMode, not from the load.
    	if(ret && autoSwitchMode){
    		return switchToWorkMode();
    	}
    	return ret;
    }
    
    /**
     * 转换到工作模式
     * @return 真：调用成功，假：调用失败
     */
    public boolean switchToWorkMode(){
    	// Applies to the whole key area of this instance, not to one key.
    	return new Executer() {

			@Override
			int onExecute() {
				return device.switchKapToWorkMode(getKapId());
			}
		}.execute();
    }
    /**
     * 获取当前模式
     * @param mode 返回的实参
     * @return 真-调用成功，假-调用失败
     */
    public boolean getKapMode(final IntWraper mode){
    	// Fills the caller's IntWraper. isWorkMode then interprets the value, where 1 means work
    	// mode.
    	return new Executer() {
			
			@Override
			int onExecute() {
				return device.getKapMode(getKapId(), mode);
			}
		}.execute();
    }

    /**
     * 判断当前状态是否为工作模式
     * @param mode 状态
     * @return 真：当前状态为工作模式，假：当前状态不是工作模式
     */
    public boolean isWorkMode(IntWraper mode){
    	// Only the value 1 counts as work mode. Any other value, including an unset wrapper,
    	// returns false.
    	if (mode.getIntValue() == 1) {
			return true;
		}
    	return false;
    }

    /**
     * 检查密钥信息是否存在<br>
     * @param keyid 待测密钥的密钥ID
     * @param isExistent 指定密钥是否存在
     * @param keyInfo 密钥信息
     * @return 操作是否成功
     */

    public boolean checkKeyInfo(final int keyid, final BooleanWraper isExistent, final KeyInfo keyInfo){
    	// Success means only that the query ran. Whether the key exists is written into
    	// isExistent.
    	return new Executer() {
			
			@Override
			int onExecute() {
				return device.checkKey(makeKeyHandle(keyid), isExistent, keyInfo);
			}
		}.execute();
    }

    /**
     * 装载工作密钥
     * @param mainkeyid 主密钥密钥句柄,见{@link #KEYOFFSET_MAINKEY}<br>
     * @param keytype 密钥类型，见KEYTYPE_*系列
     * @param keyid 指定工作密钥密钥句柄,对应ＫＥＹ　ＩＤ号
     * @param key 密钥密文
     * @return 操作结果，失败时可调用getLastError获取错误码
     */
    public boolean loadWorkKey(int mainkeyid, int keytype, int keyid, byte[] key) {
        // Caches the encrypted key so that later key-using calls can replay it through reloadKey.
        return loadWorkKeyInner(mainkeyid, keytype, keyid, key, true);
    }

	/**
	 * Loads an encrypted work key under a master key. Each key type gets its own usage and
	 * mode-of-use, and all get the static algorithm, version 0 and exportability 'N'. cacheKey is
	 * false when called from reloadKey.
	 */
	private boolean loadWorkKeyInner(final int mainkeyid, final int keytype, final int keyid, final byte[] key, final boolean cacheKey) {
		return new Executer() {

			@Override
			int onExecute() {
				KeyHandle masterKeyHandle = makeKeyHandle(mainkeyid);

				KeyHandle workKeyHandle = makeKeyHandle(keyid);
				
				KeyCfg keyConfig = new KeyCfg();
				switch (keytype) {
				// The master key type builds a full configuration with usage 0x0c and mode 'D'.
				// The lines after the switch then overwrite its algorithm, version and
				// exportability with the same values.
				case KEYTYPE_MASTER_KEY:
					keyConfig = new KeyCfg((byte)0x0c,
							DEFAULT_KA,
                            'D',
                            (byte) 0,
                            (byte) 'N');
					break;
				case KEYTYPE_MAC_KEY:
					// The MAC key usage is 0x0f under SM4 and 0x11 otherwise, with mode 'C'. PIN
					// and track keys use mode 'E', and encryption keys use 0x03 with mode 'B'.
					keyConfig.mKeyUsage = isSM4Enabled() ? (byte) 0x0f : (byte) 0x11;
					keyConfig.mModeOfUse = 'C';
					break;
				case KEYTYPE_PIN_KEY:
					keyConfig.mKeyUsage = 0x14;
					keyConfig.mModeOfUse = 'E';
					break;
				case KEYTYPE_TD_KEY:
					keyConfig.mKeyUsage = 0x20;
					keyConfig.mModeOfUse = 'E';
					break;
				case KEYTYPE_ENC_DEC_KEY:
					keyConfig.mKeyUsage = 0x03;
					keyConfig.mModeOfUse = 'B';
					break;
				// An unknown type keeps the default KeyCfg usage and mode and still reaches
				// loadEncKey, which then decides whether to accept it.
				default:
					break;
				}
				keyConfig.mKeyAlgorithm = DEFAULT_KA;
				keyConfig.mVersionNumber = 0;
				keyConfig.mExportability = 'N';
				// The cache entry is written before the device load runs, whatever its result.
				// Master key types are never cached.
				if (cacheKey) {
					if (keytype != KEYTYPE_MASTER_KEY) {
						EncryptedKeyCache.EncryptedKeyInfo info = new EncryptedKeyCache.EncryptedKeyInfo();
						info.setKey(key);
						info.setMainKeyId(mainkeyid);
						info.setType(0);
						info.setKeyType(keytype);
						keyCache.saveKey(kapid, keyid, info);
					}
				}

				return device.loadEncKey(masterKeyHandle, workKeyHandle,
						encKeyFormat, keyConfig,
						key);

			}}.execute();
	}

    /**
     * 获取随机数
     * @return 随机数，null：调用失败
     */
    public byte[] getRandom(){
    	// Always requests 8 bytes. generateKey documents this value as its random input.
    	final byte[] buf = new byte[8];
        return new Executer() {
			@Override
			int onExecute() {
				return device.getRandom(buf.length, buf);
			}
		}.execute() ? buf : null;
    }

    /**
     * A new KapId is built on each call, with 0 as the first field and this instance's kapid as
     * the second.
     */
    private KapId getKapId() {
		return new KapId(0, kapid);
	}

    /**
     * 生成密钥
     * @param mainkeyid 主密钥句柄
     * @param keytype 密钥类型，见KEYTYPE_*系列
     * @param keyid 密钥句柄
     * @param random 随机数，由{@link #getRandom()}获取
     * @return true：生成成功，false：生成失败
     */
	public boolean generateKey(int mainkeyid, int keytype, int keyid, final byte[] random) {
		// Caches the random input so reloadKey can regenerate the same key later.
		return generateKeyInner(mainkeyid, keytype, keyid, random, true);
	}

	/**
	 * Derives a work key in the device from the master key and the random data. Only MAC, PIN and
	 * track types get explicit usage. Other types, including the encryption key type, keep the
	 * default KeyCfg usage and mode.
	 */
	private boolean generateKeyInner(final int mainkeyid, final int keytype, final int keyid, final byte[] random, final boolean cacheKey) {
		return new Executer() {

			@Override
			int onExecute() {
				KeyHandle masterKeyHandle = makeKeyHandle(mainkeyid);

				KeyHandle workKeyHandle = makeKeyHandle(keyid);
				
				KeyCfg keyConfig = new KeyCfg();
				switch (keytype) {
				case KEYTYPE_MAC_KEY:
					keyConfig.mKeyUsage = isSM4Enabled() ? (byte) 0x0f : (byte) 0x11;
					keyConfig.mModeOfUse = 'C';
					break;
				case KEYTYPE_PIN_KEY:
					keyConfig.mKeyUsage = 0x14;
					keyConfig.mModeOfUse = 'E';
					break;
				case KEYTYPE_TD_KEY:
					keyConfig.mKeyUsage = 0x20;
					keyConfig.mModeOfUse = 'E';
					break;
				default:
					break;
				}
				keyConfig.mKeyAlgorithm = DEFAULT_KA;
				keyConfig.mVersionNumber = 0;
				keyConfig.mExportability = 'N';
				// The cache entry is written with type 1 before generation and stores the random
				// input, not a key.
				if (cacheKey) {
					EncryptedKeyCache.EncryptedKeyInfo info = new EncryptedKeyCache.EncryptedKeyInfo();
					info.setKey(random);
					info.setMainKeyId(mainkeyid);
					info.setType(1);
					info.setKeyType(keytype);
					keyCache.saveKey(kapid, keyid, info);
				}
				return device.generateKey(
						(char) 0x01,
						masterKeyHandle, random,
						keyConfig, workKeyHandle,
						null, null);
				
			}}
			.execute();
	}

	/**
	 * Dispatches a PIN entry state to the listener. isInputing stays true only for the inputing
	 * state, and every other state ends the entry.
	 */
	private void onPinInputed(int state, int len, byte[] data, int key) {
		if (state == Pinpad.INPUTSTATE_INPUTING) {
			isInputing = true;
		} else {
			isInputing = false;
		}
		// A local copy keeps the null check and the calls on one listener even if
		// setOnPinInputListener runs concurrently. Synchronizing on it serialises callbacks into
		// the same listener object.
		final OnPinInputListener l = listener;
		if (l == null) {
			return;
		}
		synchronized (l) {
			switch (state) {
			case Pinpad.INPUTSTATE_SUCCESS:
				// noPin is true when the block is null or empty. changePinDataFormat rewrites the
				// device's array in place before it is handed over.
				l.onConfirm(changePinDataFormat(data), data == null || data.length == 0);
				break;

			case Pinpad.INPUTSTATE_CANCEL:
				l.onCancel();
				break;

			case Pinpad.INPUTSTATE_INPUTING:
				switch (key) {
				case Pinpad.KEY_ENTER:
					key = Pinpad.KEY_ENTER;
					break;

				case Pinpad.KEY_CANCEL:
					key = Pinpad.KEY_CANCEL;
					break;

				case Pinpad.KEY_CLEAR:
					key = Pinpad.KEY_CLEAR;
					break;
				}
				l.onInput(len, key);
				break;

			case Pinpad.INPUTSTATE_ERROR:
				// Error callbacks get lastError, not the key code, so callers must set lastError
				// before dispatching an error.
				l.onError(lastError);
				break;

			}
		}
	}


    /**
     *  获取上一次错误码
     *  @return 错误码
     */
    public int getLastError(){
    	return lastError;
    }
    
    /**
     * Also clears isInputing. Any Executer call, such as sendKey or cancelInput, therefore ends
     * the reported input state even while an entry is running.
     */
    private void setLastError(int errorCode) {
		lastError = errorCode;
		isInputing = false;
	}

	/** 按键：取消PIN输入*/
    public static final int KEY_CANCEL = 0x0000001b;
    /** 按键：确认PIN输入*/
    public static final int KEY_ENTER = 0x0000000d;
    /** 按键：清除输入*/
    public static final int KEY_CLEAR = 0x00000065;

    /**
     * 发送按键
     * 本函数将模拟用户按键
     * @param keycode 按键值
     * @return 真-调用成功，假-调用失败
     */
    public boolean sendKey(final int keycode){
    	return new Executer() {

			@Override
			int onExecute() {
				// Simulates a function key during PIN entry. The KEY_* constants are the values
				// used for enter, cancel and clear.
				return  device.injectPinEntryFuncKey(keycode);
			}}.execute();
    }

    /**
	 * 取消当前的密码输入
	 * 
	 * @param reason 取消输入原因，见取消输入原因码
	 * @return 真-调用成功，假-调用失败
	 */
    public boolean cancelInput(final int reason){
    	return new Executer() {

			@Override
			int onExecute() {
				// The reason is narrowed to a char, so only the low 16 bits reach the device.
				return  device.cancelPinEntry((char)reason);
			}}.execute();
    }

    /** 取消PIN输入原因码:取消*/
    public static final int CANCEL_INPUT_REASON_CANCELLED_BY_USER = 1;
    /** 取消PIN输入原因码:失去前台*/
    public static final int CANCEL_INPUT_REASON_LOSE_FOREGROUND = 2;
    /**
	 * 取消当前的密码输入
	 * 
	 * @return 真-调用成功，假-调用失败
	 */
    public boolean cancelInput() {
    	return cancelInput(CANCEL_INPUT_REASON_CANCELLED_BY_USER);
    }
    
    /**
	 * 设置按键间隔超时
	 * 
	 * @param timeout 时间间隔
	 */
    public void setTimeout(int timeout) {
        // Read at the next startPinEntry. It sets the inter-key timeout for both online and
        // offline entry, and the default is 60.
        this.timeout = timeout;
    }
    
    /**
     * 删除指定密钥
     * @return true：删除成功，false：删除失败
     */
    public boolean deleteKey(final int keyId){
    	return new Executer() {

			@Override
			int onExecute() {
				// The cache entry is removed before the device delete, so it is gone even when the
				// delete fails.
				keyCache.deleteKey(kapid, keyId);
				return device.deleteKey(makeKeyHandle(keyId));
			}}.execute();
    }

    /**
     * 清除密钥区所有数据
     * @return true：清除成功，false：清除失败
     */
    public boolean format() {
    	return new Executer() {
			@Override
			int onExecute() {
				// Ensures the key area exists before formatting. A creation failure aborts through
				// check, before the cache is cleared.
				check(createKap());
				
				keyCache.clearKap(kapid);
				return device.formatKap(new KapId(0, kapid),
						 	 null);
			}}.execute();
    }
    
    /**
     * 键盘上显示指定内容
     * 
     * @param line
     *            第几行
     * @param msg
     *            显示内容
     * @return true 成功
     *         false 失败
     */
    public boolean display(int line, final String msg){
    	return new Executer() {

			@Override
			int onExecute() {
				// The line and message are passed to dispPinpad unchanged.
				return device.dispPinpad(line, msg);
			}}.execute();
    }
    
    /**
     * 设置下载密文密钥格式<br>
     * 默认格式：{@link #ENC_KEY_FMT_NORMAL}
     * 
     * @param keyFormat 密钥格式：
     *            {@link #ENC_KEY_FMT_NORMAL}
     *            {@link #ENC_KEY_FMT_ICBC}
     *            {@link #ENC_KEY_FMT_TR31}
     */
	public void setEncKeyFormat(int keyFormat) {
		// The value is not checked against the ENC_KEY_FMT constants, and it applies to every
		// later encrypted key load.
		encKeyFormat = keyFormat;
	}
    
    /**
	 * 将PIN数据中0x3a-0x3f的字符转换为'A'-'F'
	 * 
	 * @param pin PIN数据
	 * @return 转换后的PIN数据
	 */
    private static byte[] changePinDataFormat(byte[] pin) {
    	// Null is returned unchanged. Otherwise bytes 0x3a to 0x3f are shifted to 'A' to 'F' in
    	// the same array. For example, 0x3c becomes 0x3c - 0x3a + 0x41 = 0x43, which is 'C'.
    	if (pin == null) {
			return pin;
		}
		for (int i = 0; i < pin.length; i++) {
			if (pin[i] >= 0x3a && pin[i] <= 0x3f) {
				pin[i] -= 0x3a;
				pin[i] += 0x41;
			}
		}
		return pin;
	}
    public boolean isIpp() {
		return isIpp;
	}
    /**
     * 获取错误描述
     * @param error 错误码
     * @return 错误描述
     */
    public String getErrorDescription(int error) {
    	// Maps device and extended error codes to Chinese messages. Unknown codes, including
    	// ERROR_NONE and ERROR_ERROR, are logged and get a generic text.
    	switch (error) {
		case ERROR_ABOLISH:
			return "用户取消";
		case ERROR_NO_SUCH_PINPAD:
			return "用户指定名称的pinpad不存在";
		case ERROR_INVALID_ARGUMENT:
			return "PINPAD调用失败，无效实参";
		case ERROR_NO_ENOUGH_SPACE:
			return "空间不足";
		case ERROR_TIME_OUT:
			return "超时";
		case ERROR_COMM_ERR:
			return "通讯错误";
		case ERROR_UNSUPPORTED_FUNC:
			return "当前PINPAD版本不支持该功能";
		case ERROR_BUSY:
			return "PINPAD忙!";
		case ERROR_NO_SUCH_KEY:
			return "无指定密钥";
		case ERROR_FAIL_TO_AUTH:
			return "敏感服务认证错误";
		case ERROR_CANCELLED_BY_USER:
			return "输入PIN 时，用户按取消退出";
		case ERROR_NO_PIN_ENTERED:
			return "无PIN";
		case ERROR_DUKPT_COUNTER_OVERFLOW:
			return "DUKPT计数器溢出";
		case ERROR_REOPEN_PINPAD:
			return "不可重复打开Pinpad设备";
		case ERROR_BAD_STATUS:
			return "pinpad模块当前状态错误或者当前状态不支持该调用";
		case ERROR_BAD_KEY_USAGE:
			return "超出密钥的用途";
		case ERROR_BAD_MODE_OF_KEY_USE:
			return "密钥的用途错";
		case ERROR_INVALID_KEY_HANDLE:
			return "无效的密钥句柄";
		case ERROR_NO_SUCH_KAP:
			return "该操作指定的密钥区不存在";
		case ERROR_KAP_ALREADY_EXIST:
			return "指定的密钥区已经存在";
		case ERROR_KEY_USAGE_AND_MODE_OF_USE_NOT_MATCH:
			return "待下载的密钥用途与用途模式不匹配";
		case ERROR_REFER_TO_KEY_OUTSIDE_KAP:
			return "无法使用目标密钥区之外的密钥或同时引用了不同密钥区的密钥";
		case ERROR_PERMISSION_DENY:
			return "没有权限访问Pinpad";
		case ERROR_ACCESSING_KAP_DENY:
			return "没有权限访问该密钥区";
		case ERROR_WRONG_KAP_MODE:
			return "该密钥区不兼容";
		case ERROR_PIN_ENTRY_TOO_FREQUENTLY://72
			return "PIN输入调用太频繁";
		case ERROR_DUKPT_NOT_INITED://73
			return "当前密钥区的dukpt机构尚未初始化";
		case ERROR_INCOMPATIBLE_KEY_SYSTEM://74
			return "当前操作和指定密钥系统不兼容，或者某操作中两个相关密钥系统不兼容";
		case ERROR_ENC_KEY_FMT_TOO_SIMPLE://75
			return "当前待载入的密文密钥的格式太简单";
		case ERROR_SAME_KEY_VALUE_DETECTED://76
			return "当前待载入的密钥和设备中已有的其他密钥重复，禁止下载";
		case ERROR_KEYBUNDLE_ERR://77
			return "当前待载入的密文密钥的打包内容错误";
		case ERROR_ENCRYPT_MAG_TRACK_TOO_FREQUENTLY://78
			return "调用磁道加密操作太频繁";
		case EXTEND_ERR_INPUT_TIMEOUT:
			return "PIN输入超时";
		case EXTEND_ERR_INPUT_COMM_ERR:
			return "PIN输入通讯异常";
		case EXTEND_ERR_INPUT_UNKNOWN:
			return "未知的PIN输入错误";
		default:
			Log.d("pinpad module", " -------------------unkown - error ----------------------- "+error);
			return "错误";
		}
	}
    
    /**
     * 获取TUSN号
     * @return TUSN信息，null：调用失败
     */
    public TusnInfo getTUSN(final int mode, final byte[] input) {
    	final TusnInfo tusnInfo = new TusnInfo();
		return new Executer() {
			@Override
			int onExecute() {
				// Uses a key handle in KapId.GSK_ID with key id 0 rather than this instance's key
				// area, and an SM4 MAC mode with route encryption on.
				KeyHandle keyHandle = new KeyHandle(KapId.GSK_ID, 0, 0);
				MacMode macMode = new MacMode((byte)0, (byte) MAC_ALG_SM4, (byte)0, true);
				return device.manageTUSN(mode, macMode, (char) 0xFF, keyHandle , input, tusnInfo);
			}
		}.execute() ? tusnInfo : null;
	}

    /**
     * 导入密文主密钥并校验KCV，该主密钥将被用于导入工作密钥
     * @param encKeyId 用于加密主密钥的主密钥句柄
     * @param keyId 待导入密钥句柄
     * @param key 待下载主密钥密文
     * @param kcv 待下载主密钥KCV值
     * @return true 下载成功，false 下载失败
     */
    public boolean loadEncryptMainKey(final int encKeyId, final int keyId, final byte[] key, final byte[] kcv) {
    	// Loads the encrypted main key and then accepts it only if the device KCV equals the
    	// caller's kcv byte for byte.
    	return new Executer() {
			@Override
			int onExecute() {
				check(createKap());
				// The nested load runs its own Executer. Returning 1 here makes the outer execute
				// record 1 as the last error in place of the nested code.
				if (!loadEncryptMainKey(encKeyId, keyId, key)) {
					return 1;
				}
				KeyHandle mainKeyHandle = makeKeyHandle(keyId);
				int kcvLen = calcKcvLength(DEFAULT_KA);
				byte[] kcvValue = new byte[kcvLen];
				int ret = device.getKcv(mainKeyHandle, kcvValue);
				if (ret != 0) {
					return ret;
				}
				// Arrays.equals also compares lengths, so kcv must be exactly 4 bytes for 'T' or 8
				// for 'M'. A 4-byte kcv against an 8-byte device value gives ERROR_ERROR.
				ret = Arrays.equals(kcv, kcvValue) ? 0 : ERROR_ERROR;
				return ret;
			}
		}.execute();
	}
    /**
     * 根据密钥算法计算KCV长度
     * @param keyAlgorithm 密钥算法
     * @return KCV长度
     */
	private static int calcKcvLength(char keyAlgorithm) {
		switch (keyAlgorithm) {
		case 'A':
		case 'M':
			return KCV_LEN_AES_SM4;
		default:
			return KCV_LEN_DEFAULT;
		}
	}
	/**
     * 导入密文主密钥，该主密钥将被用于导入工作密钥
     * @param encKeyId 用于加密主密钥的主密钥句柄
     * @param keyId 待导入密钥句柄
     * @param key 待下载主密钥密文
     * @return true 下载成功，false 下载失败
     */
    public boolean loadEncryptMainKey(final int encKeyId, final int keyId, final byte[] key) {
    	// Loads an encrypted key as a main key under encKeyId, creating the key area first if
    	// needed.
    	return new Executer() {
			@Override
			int onExecute() {
				check(createKap());
				KeyHandle encKeyHandle = makeKeyHandle(encKeyId);
				KeyHandle mainKeyHandle = makeKeyHandle(keyId);
				KeyCfg keyConfig = new KeyCfg();
				// Under DUKPT the key gets usage 0x01 and mode 'X'. Otherwise it gets the static
				// main-key usage and mode 'D'.
				if(keySystem == KS_DUKPT) {
					keyConfig.mKeyUsage = 0x01;
					keyConfig.mModeOfUse = 'X';
				}
				else {
					keyConfig.mKeyUsage = DEFAULT_KEY_USAGE_FOR_LOADMAINKEY;
					keyConfig.mModeOfUse = 'D';
				}
				keyConfig.mKeyAlgorithm = DEFAULT_KA;
				keyConfig.mVersionNumber = 0;
				keyConfig.mExportability = 'N';
		        return device.loadEncKey(encKeyHandle, mainKeyHandle,
		        		encKeyFormat,
		                keyConfig, key);
			}}.execute();
	}

    public PinpadInfo getPinpadInfo(){
    	final PinpadInfo pinpadInfo = new PinpadInfo();
		return new Executer(){
			@Override
			int onExecute() {
				return device.getPinpadInfo(pinpadInfo);
			}
		}.execute() ? pinpadInfo : null;
	}

    /**
     * Inner template for device calls. Subclasses implement onExecute, and execute reports success
     * as a zero code.
     */
    abstract class Executer{
    	
    	boolean execute(){
    		// A closed device fails every Executer-based method with ERROR_INVALID_KEY_HANDLE,
    		// before onExecute runs.
    		if (device == null) {
				setLastError(ERROR_INVALID_KEY_HANDLE);
				return false;
			}
    		try {
    			int ret = onExecute();
    			// Stores the code even on success, so lastError is ERROR_NONE after a successful
    			// call.
    			setLastError(ret);
    			if(ret == 0){
    				return true;
    			}
    			return false;
			} catch (ExecuteError e) {
				setLastError(e.getErrorCode());
				return false;
			}
    	}
    	
    	/**
    	 * Lets onExecute stop at the first failing step and report that step's code through the
    	 * catch in execute.
    	 */
    	protected void check(int ret) {
    		if (ret != 0) {
				throw new ExecuteError(ret);
			}
    	}
    	
    	abstract int onExecute();
    	class ExecuteError extends RuntimeException{
			private static final long serialVersionUID = 1L;
			private int errorCode;

    		public ExecuteError(int error) {
				setErrorCode(error);
			}
    		
			public int getErrorCode() {
				return errorCode;
			}

			public void setErrorCode(int errorCode) {
				this.errorCode = errorCode;
			}
    	}
    }
}
