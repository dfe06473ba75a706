// Stand-in for the terminal vendor's pinpad device. Keys live in memory per key area (KAP) for the
// whole process, so they survive close and open. TDES (key algorithm 'T', 8-byte block) and SM4
// ('M', 16-byte block, from Bouncy Castle) are computed with javax.crypto. The TUSN's MAC is made
// under the device's own SM4 key, held in the GSK key area. PIN digits are keyed in with the
// stand-in-only inputDigit.
package com.landicorp.pinpad;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PinpadDevice {
	public static final int OK = 0, INVALID_ARGUMENT = 0x21, UNSUPPORTED_FUNC = 0x25, BUSY = 0x26,
			NO_SUCH_KEY = 0x27, NO_SUCH_KAP = 0x32;

	private static class Key {
		byte[] value;
		KeyCfg cfg;
	}

	private static class Kap {
		Map<Integer, Key> keys = new HashMap<Integer, Key>();
		int mode;
	}

	/**
	 * In this stub, keys live only in this static map, so they last for the life of the process
	 * and are lost when it ends, whereas a real pinpad keeps its loaded keys in its own secure
	 * hardware across restarts.
	 */
	private static final Map<KapId, Kap> kaps = new HashMap<KapId, Kap>();
	private static PinpadDevice entering;
	private static final BouncyCastleProvider SM4_PROVIDER = new BouncyCastleProvider();

	static {
		// In this stub, the device's own SM4 key in the GSK area is drawn at random each time the
		// class loads, so TUSN MACs over the same input differ from one run to the next, unlike a
		// real pinpad, whose own key stays the same.
		byte[] own = new byte[16];
		new SecureRandom().nextBytes(own);
		store(new KeyHandle(KapId.GSK_ID, 0, 0), new KeyCfg((byte) 0x0f, 'M', 'C', (byte) 0, (byte) 'N'), own);
	}

	private byte[] macIcv;
	private Key macKey;
	private ByteArrayOutputStream macData;
	private PinEntryEventListener pinListener;
	private PinEntryCfg pinCfg;
	private StringBuilder pinDigits;
	private Timer pinTimer;

	public static PinpadDevice openDevice(String name) {
		return new PinpadDevice();
	}

	public int closeDevice() {
		return OK;
	}

	// ---- key areas and keys ----
	public int getKapInfo(KapId kapId, KapInfo info) {
		synchronized (kaps) {
			return kaps.containsKey(kapId) ? OK : NO_SUCH_KAP;
		}
	}

	public int createKap(KapId kapId, String name, byte[] reserved) {
		kap(kapId);
		return OK;
	}

	public int formatKap(KapId kapId, byte[] reserved) {
		synchronized (kaps) {
			kaps.put(kapId, new Kap());
		}
		return OK;
	}

	public int switchKapToWorkMode(KapId kapId) {
		kap(kapId).mode = 1;
		return OK;
	}

	public int getKapMode(KapId kapId, IntWraper mode) {
		mode.setIntValue(kap(kapId).mode);
		return OK;
	}

	public int loadPlainTextKey(KeyHandle handle, KeyCfg cfg, byte[] key) {
		return store(handle, cfg, key);
	}

	public int loadEncKey(KeyHandle encKey, KeyHandle target, int encKeyFormat, KeyCfg cfg, byte[] cipherKey) {
		if (encKeyFormat != 0)
			return UNSUPPORTED_FUNC;
		Key master = key(encKey);
		if (master == null)
			return NO_SUCH_KEY;
		byte[] plain = crypt(master, Cipher.DECRYPT_MODE, null, cipherKey);
		return plain == null ? INVALID_ARGUMENT : store(target, cfg, plain);
	}

	public int generateKey(char mode, KeyHandle master, byte[] random, KeyCfg cfg, KeyHandle target, byte[] a, byte[] b) {
		Key masterKey = key(master);
		if (masterKey == null)
			return NO_SUCH_KEY;
		byte[] plain = crypt(masterKey, Cipher.ENCRYPT_MODE, null, padded(random, blockSize(masterKey)));
		return plain == null ? INVALID_ARGUMENT : store(target, cfg, plain);
	}

	public int checkKey(KeyHandle handle, BooleanWraper exists, KeyInfo info) {
		Key key = key(handle);
		exists.setBooleanValue(key != null);
		if (key != null) {
			info.mKeyUsage = key.cfg.mKeyUsage;
			info.mKeyAlgorithm = key.cfg.mKeyAlgorithm;
		}
		return OK;
	}

	public int deleteKey(KeyHandle handle) {
		return kap(handle.getKapId()).keys.remove(handle.getKeyId()) == null ? NO_SUCH_KEY : OK;
	}

	public int getKcv(KeyHandle handle, byte[] kcv) {
		Key key = key(handle);
		if (key == null)
			return NO_SUCH_KEY;
		byte[] result = crypt(key, Cipher.ENCRYPT_MODE, null, new byte[blockSize(key)]);
		if (result == null)
			return UNSUPPORTED_FUNC;
		System.arraycopy(result, 0, kcv, 0, Math.min(kcv.length, result.length));
		return OK;
	}

	public int getRandom(int len, byte[] out) {
		byte[] random = new byte[len];
		new SecureRandom().nextBytes(random);
		System.arraycopy(random, 0, out, 0, len);
		return OK;
	}

	// ---- MAC: CBC-MAC over the zero-padded data (ISO 9797-1 algorithm 1), TDES, or SM4 (algorithm 3) ----
	public int macInit(MacMode mode, byte[] icv, char reserved, KeyHandle handle) {
		macKey = key(handle);
		if (macKey == null)
			return NO_SUCH_KEY;
		if (blockSize(macKey) == 0 || mode.mAlgorithm == 1 || (mode.mAlgorithm == 3) != (macKey.cfg.mKeyAlgorithm == 'M'))
			return UNSUPPORTED_FUNC;
		macIcv = icv == null ? new byte[blockSize(macKey)] : icv;
		macData = new ByteArrayOutputStream();
		return OK;
	}

	public int macLoadData(byte[] data) {
		if (macData == null)
			return INVALID_ARGUMENT;
		macData.write(data, 0, data.length);
		return OK;
	}

	public int macGenerate(byte[] mac) {
		if (macData == null)
			return INVALID_ARGUMENT;
		int block = blockSize(macKey);
		byte[] result = crypt(macKey, Cipher.ENCRYPT_MODE, macIcv, padded(macData.toByteArray(), block));
		macData = null;
		System.arraycopy(result, result.length - block, mac, 0, Math.min(block, mac.length));
		return OK;
	}

	// ---- data encryption ----
	public int encryptMagTrackData(KeyHandle handle, char mode, boolean useRouteEnc, byte[] in, IntWraper outLen, byte[] out) {
		Key key = key(handle);
		if (key == null)
			return NO_SUCH_KEY;
		byte[] result = crypt(key, Cipher.ENCRYPT_MODE, null, padded(in, blockSize(key)));
		if (result == null)
			return UNSUPPORTED_FUNC;
		System.arraycopy(result, 0, out, 0, result.length);
		outLen.setIntValue(result.length);
		return OK;
	}

	public int calculateDes(KeyHandle handle, DesMode mode, byte[] icv, byte[] in, IntWraper outLen, byte[] out) {
		Key key = key(handle);
		if (key == null)
			return NO_SUCH_KEY;
		if (blockSize(key) == 0 || in.length % blockSize(key) != 0)
			return INVALID_ARGUMENT;
		byte[] result = crypt(key, mode.mDirection == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, null, in);
		if (result == null)
			return UNSUPPORTED_FUNC;
		System.arraycopy(result, 0, out, 0, result.length);
		outLen.setIntValue(result.length);
		return OK;
	}

	// ---- PIN entry ----
	public int startPinEntry(PinEntryEventListener listener, PinEntryCfg cfg) {
		synchronized (PinpadDevice.class) {
			if (entering != null)
				return BUSY;
			if (cfg.mAlgId == 0 && key(cfg.mPinKey) == null)
				return NO_SUCH_KEY;
			pinListener = listener;
			pinCfg = cfg;
			pinDigits = new StringBuilder();
			entering = this;
		}
		restartPinTimer();
		return OK;
	}

	/** Stand-in only: a digit key pressed on the pinpad while a PIN entry runs. */
	public static void inputDigit(char digit) {
		PinpadDevice device = entering;
		if (device == null || (device.pinCfg.mLenLimit != null && device.pinDigits.length() >= device.pinCfg.mLenLimit[1]))
			return;
		device.pinDigits.append(digit);
		device.restartPinTimer();
		device.sendPinEvent(0, '*', null);
	}

	public int injectPinEntryFuncKey(int keyCode) {
		if (entering != this)
			return INVALID_ARGUMENT;
		if (keyCode == 0x0d) {
			int count = pinDigits.length();
			if (count == 0 && pinCfg.mLenLimit != null && pinCfg.mLenLimit[0] == 0)
				endPinEntry(5, keyCode, null);
			else if (pinCfg.mLenLimit != null && count < pinCfg.mLenLimit[0])
				return OK;
			else
				endPinEntry(1, keyCode, pinBlock());
		} else if (keyCode == 0x1b) {
			endPinEntry(4, keyCode, null);
		} else if (keyCode == 0x65) {
			pinDigits.setLength(0);
			sendPinEvent(0, keyCode, null);
		} else
			return INVALID_ARGUMENT;
		return OK;
	}

	public int cancelPinEntry(char reason) {
		if (entering != this)
			return INVALID_ARGUMENT;
		endPinEntry(4, 0x1b, null);
		return OK;
	}

	private void restartPinTimer() {
		if (pinTimer != null)
			pinTimer.cancel();
		if (pinCfg.mTimeoutBetweenPinKeys <= 0)
			return;
		pinTimer = new Timer(true);
		pinTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				endPinEntry(3, 0, null);
			}
		}, pinCfg.mTimeoutBetweenPinKeys * 1000L);
	}

	private void endPinEntry(int state, int keyCode, byte[] pinBlock) {
		synchronized (PinpadDevice.class) {
			if (entering != this)
				return;
			entering = null;
		}
		if (pinTimer != null)
			pinTimer.cancel();
		sendPinEvent(state, keyCode, pinBlock);
	}

	private void sendPinEvent(int state, int keyCode, byte[] pinBlock) {
		PinEntryEvent event = new PinEntryEvent();
		event.mState = state;
		event.mKeyCode = keyCode;
		event.mPinNumInputed = pinDigits.length();
		event.mPinBlock = pinBlock;
		pinListener.onPinEntryEvent(event);
	}

	/**
	 * The PIN block one nibble per byte, '0' + nibble: ISO 9564 format 0 encrypted online (the PIN
	 * field filled with F to the key's block, 16 bytes under SM4), format 2 offline.
	 */
	private byte[] pinBlock() {
		StringBuilder field = new StringBuilder(pinCfg.mAlgId == 0 ? "0" : "2");
		field.append(Integer.toHexString(pinDigits.length()).toUpperCase()).append(pinDigits);
		int size = pinCfg.mAlgId == 0 ? blockSize(key(pinCfg.mPinKey)) : 8;
		while (field.length() < size * 2)
			field.append('F');
		byte[] block = new byte[size];
		for (int i = 0; i < size; i++)
			block[i] = (byte) Integer.parseInt(field.substring(i * 2, i * 2 + 2), 16);
		if (pinCfg.mAlgId == 0) {
			for (int i = 0; i < 8 && pinCfg.mPanBlock != null; i++)
				block[i] ^= pinCfg.mPanBlock[i];
			block = crypt(key(pinCfg.mPinKey), Cipher.ENCRYPT_MODE, null, block);
		}
		byte[] nibbles = new byte[block.length * 2];
		for (int i = 0; i < nibbles.length; i++)
			nibbles[i] = (byte) ('0' + ((block[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F));
		return nibbles;
	}

	// ---- others ----
	public int resetPinpad(PinpadCfg cfg) {
		return OK;
	}

	public int dispPinpad(int line, String msg) {
		return msg == null ? INVALID_ARGUMENT : OK;
	}

	public int getPinpadInfo(PinpadInfo info) {
		info.mName = "stand-in pinpad";
		return OK;
	}

	public int manageTUSN(int mode, MacMode macMode, char reserved, KeyHandle handle, byte[] input, TusnInfo out) {
		int ret = macInit(macMode, null, reserved, handle);
		if (ret != OK)
			return ret;
		macLoadData(input);
		out.mMac = new byte[blockSize(macKey)];
		macGenerate(out.mMac);
		// In this stub, the TUSN is the same fixed value on every call, while a real pinpad
		// reports its own unique serial number; only the MAC depends on the input.
		out.mTusn = "00000000000000000000".getBytes();
		return OK;
	}

	// ---- helpers ----
	private static Kap kap(KapId kapId) {
		synchronized (kaps) {
			Kap kap = kaps.get(kapId);
			if (kap == null) {
				kap = new Kap();
				kaps.put(kapId, kap);
			}
			return kap;
		}
	}

	private static Key key(KeyHandle handle) {
		return handle == null ? null : kap(handle.getKapId()).keys.get(handle.getKeyId());
	}

	private static int store(KeyHandle handle, KeyCfg cfg, byte[] value) {
		if (value == null || (value.length != 8 && value.length != 16 && value.length != 24))
			return INVALID_ARGUMENT;
		Key key = new Key();
		key.value = value.clone();
		key.cfg = cfg;
		kap(handle.getKapId()).keys.put(handle.getKeyId(), key);
		return OK;
	}

	private static byte[] padded(byte[] data, int block) {
		return block == 0 ? data : Arrays.copyOf(data, (data.length + block - 1) / block * block);
	}

	/** The cipher block of the key's algorithm: 8 for TDES, 16 for SM4, 0 for another. */
	private static int blockSize(Key key) {
		return key.cfg.mKeyAlgorithm == 'T' ? 8 : key.cfg.mKeyAlgorithm == 'M' ? 16 : 0;
	}

	/** TDES or SM4 in ECB, or CBC when an icv is given; null for another algorithm or a bad length. */
	private static byte[] crypt(Key key, int mode, byte[] icv, byte[] data) {
		if (blockSize(key) == 0 || data.length % blockSize(key) != 0)
			return null;
		boolean sm4 = key.cfg.mKeyAlgorithm == 'M';
		byte[] k = key.value;
		if (!sm4) {
			k = new byte[24];
			for (int i = 0; i < 24; i++)
				k[i] = key.value[key.value.length == 24 ? i : (i < 16 ? i % key.value.length : i - 16)];
		}
		try {
			String name = sm4 ? "SM4" : "DESede";
			String transformation = name + (icv == null ? "/ECB/NoPadding" : "/CBC/NoPadding");
			Cipher cipher = sm4 ? Cipher.getInstance(transformation, SM4_PROVIDER) : Cipher.getInstance(transformation);
			SecretKeySpec spec = new SecretKeySpec(k, name);
			if (icv == null)
				cipher.init(mode, spec);
			else
				cipher.init(mode, spec, new IvParameterSpec(icv));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}
}
