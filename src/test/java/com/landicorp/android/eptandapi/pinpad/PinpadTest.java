/*
 * Exercises Pinpad against the Robolectric pinpad device, using keys the test computes itself. des
 * builds a triple-DES key from a 16-byte or 8-byte key, so expected MACs, check values and PIN
 * blocks can be worked out with javax.crypto and compared. setUp opens and formats the device,
 * loads MAIN with loadMainKey(1, ...), and installs a listener that turns every PIN event into a
 * line in events. tearDown closes the device.
 */
package com.landicorp.android.eptandapi.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.communicate.X99MacCaculator;
import com.landicorp.pinpad.BooleanWraper;
import com.landicorp.pinpad.IntWraper;
import com.landicorp.pinpad.KeyInfo;
import com.landicorp.pinpad.PinpadDevice;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinpadTest {
	static final byte[] MAIN = BytesUtil.hexString2Bytes("0123456789ABCDEFFEDCBA9876543210");
	static final byte[] WORK = BytesUtil.hexString2Bytes("1122334455667788");
	Pinpad pinpad = new Pinpad(0, "IPP");
	final List<String> events = new ArrayList<String>();

	/**
	 * Expands the key to 24 bytes for DESede: a 16-byte key K1K2 becomes K1K2K1, and an 8-byte key
	 * K becomes KKK, which acts as single DES. ECB without padding needs data in whole 8-byte
	 * blocks.
	 */
	static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
		byte[] k = new byte[24];
		for (int i = 0; i < 24; i++)
			k[i] = key[i < 16 ? i % key.length : i - 16];
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(k, "DESede"));
		return cipher.doFinal(data);
	}

	@Before
	public void setUp() throws Exception {
		Pinpad.setEncryptedKeyCache(new NullEncryptedKeyCache());
		assertTrue(pinpad.open());
		assertTrue(pinpad.format());
		assertTrue(pinpad.loadMainKey(1, MAIN));
		pinpad.setOnPinInputListener(new Pinpad.OnPinInputListener() {
			@Override
			protected void onError(int errorCode) {
				events.add("error " + Integer.toHexString(errorCode));
			}

			@Override
			protected void onConfirm(byte[] pinblock, boolean noPin) {
				events.add(noPin ? "no pin" : "pin " + new String(pinblock));
			}

			@Override
			protected void onInput(int inputedLen, int keyCode) {
				events.add("input " + inputedLen);
			}

			@Override
			protected void onCancel() {
				events.add("cancel");
			}
		});
	}

	@After
	public void tearDown() {
		pinpad.close();
	}

	@Test
	public void keysMacsAndEncryption() throws Exception {
		IntWraper mode = new IntWraper();
		assertTrue(pinpad.getKapMode(mode));
		assertTrue(pinpad.isWorkMode(mode));
		// The work key is handed to loadWorkKey encrypted under MAIN.
		byte[] encWork = des(Cipher.ENCRYPT_MODE, MAIN, WORK);
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_MAC_KEY, Pinpad.KEYOFFSET_MACKEY, encWork));
		// The check value is the first 4 bytes of the work key encrypting 8 zero bytes.
		assertArrayEquals(BytesUtil.subBytes(des(Cipher.ENCRYPT_MODE, WORK, new byte[8]), 0, 4), pinpad.calcKCV(Pinpad.KEYOFFSET_MACKEY));
		byte[] data = "0200 message body".getBytes();
		byte[] mac = pinpad.calcMAC(0, Pinpad.KEYOFFSET_MACKEY, data);
		assertEquals(8, mac.length);
		// The five-argument calcMAC with zeros and false gives the same MAC as the three-argument
		// form.
		assertArrayEquals(mac, pinpad.calcMAC(0, 0, false, Pinpad.KEYOFFSET_MACKEY, data));
		X99MacCaculator x99 = new X99MacCaculator(pinpad);
		// The packet is the data with 8 trailing bytes reserved for the MAC. The MAC
		// X99MacCaculator computes over it matches calcMAC over the data alone, and it is copied
		// into those trailing bytes.
		byte[] packed = BytesUtil.merage(new byte[][]{data, new byte[8]});
		System.arraycopy(x99.calculateMac(null, packed), 0, packed, data.length, 8);
		assertArrayEquals(mac, BytesUtil.subBytes(packed, data.length, 8));
		assertTrue(x99.checkMac(null, packed));
		// Flipping one bit of the data makes the stored MAC stop matching.
		packed[0] ^= 1;
		assertFalse(x99.checkMac(null, packed));
		// A second open on an already open pinpad still returns true.
		assertTrue(pinpad.open());
		// The same encrypted work key is loaded as a data key at index 5 and as a track key at
		// index 6.
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_ENC_DEC_KEY, 5, encWork));
		byte[] cipher = pinpad.encryptData(5, new byte[16]);
		assertArrayEquals(new byte[16], pinpad.decryptData(5, cipher));
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_TD_KEY, 6, encWork));
		// Nine bytes of track data come back as 16 bytes.
		assertEquals(16, pinpad.encryptMagTrack(0, 6, new byte[9]).length);
		BooleanWraper exists = new BooleanWraper();
		assertTrue(pinpad.checkKeyInfo(5, exists, new KeyInfo()));
		assertTrue(exists.getBooleanValue());
		// After deleteKey, using index 5 returns null, and the last error is the same code that
		// errorPaths gets for an unused index.
		assertTrue(pinpad.deleteKey(5));
		assertNull(pinpad.encryptData(5, new byte[8]));
		assertEquals(0x27, pinpad.getLastError());
		assertTrue(pinpad.display(1, "hello"));
		assertNotNull(pinpad.getPinpadInfo());
		assertNotNull(pinpad.getTUSN(0, new byte[8]));
		assertTrue(pinpad.reset());
	}

	@Test
	public void encryptedMainKeyIsCheckedByItsKcv() throws Exception {
		byte[] second = BytesUtil.hexString2Bytes("00112233445566778899AABBCCDDEEFF");
		byte[] kcv = BytesUtil.subBytes(des(Cipher.ENCRYPT_MODE, second, new byte[8]), 0, 4);
		// The second main key is sent encrypted under MAIN together with its check value. A zero
		// check value makes loading key 3 fail, and so does loading under 9, where no main key was
		// loaded.
		assertTrue(pinpad.loadEncryptMainKey(1, 2, des(Cipher.ENCRYPT_MODE, MAIN, second), kcv));
		assertFalse(pinpad.loadEncryptMainKey(1, 3, des(Cipher.ENCRYPT_MODE, MAIN, second), new byte[4]));
		assertFalse(pinpad.loadEncryptMainKey(9, 4, new byte[16]));
	}

	@Test
	public void cachedKeysAreLoadedAgainBeforeUse() throws Exception {
		// A SQLite database backs the key cache in this test.
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("keys.db", 0, null);
		Pinpad.setEncryptedKeyCache(new DBEncryptedKeyCache(db));
		byte[] random = pinpad.getRandom();
		assertEquals(8, random.length);
		// A PIN key is generated from the device's random bytes at index 7, and a MAC key is
		// loaded at index 8.
		assertTrue(pinpad.generateKey(1, Pinpad.KEYTYPE_PIN_KEY, 7, random));
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_MAC_KEY, 8, des(Cipher.ENCRYPT_MODE, MAIN, WORK)));
		byte[] kcv = pinpad.calcKCV(7);
		// The device loses the keys; the cache brings them back.
		pinpad.getInnerDevice().deleteKey(new com.landicorp.pinpad.KeyHandle(new com.landicorp.pinpad.KapId(0, 0), 0, 7));
		pinpad.getInnerDevice().deleteKey(new com.landicorp.pinpad.KeyHandle(new com.landicorp.pinpad.KapId(0, 0), 0, 8));
		// The restored PIN key gives the same check value as before the device lost it, and the
		// MAC key works again.
		assertArrayEquals(kcv, pinpad.calcKCV(7));
		assertNotNull(pinpad.calcMAC(0, 8, new byte[8]));
		// Deleting through Pinpad also stops the key from being restored, so calcMAC on index 8
		// returns null.
		assertTrue(pinpad.deleteKey(8));
		assertNull(pinpad.calcMAC(0, 8, new byte[8]));
	}

	@Test
	public void onlineAndOfflinePinEntry() throws Exception {
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_PIN_KEY, 3, des(Cipher.ENCRYPT_MODE, MAIN, WORK)));
		// Allows from 0 to 6 digits, so ENTER with no digits is later accepted as no PIN.
		pinpad.setPinLengthLimit(new byte[]{0, 6});
		pinpad.inputOnlinePin(3);
		PinpadDevice.inputDigit('1');
		PinpadDevice.inputDigit('2');
		PinpadDevice.inputDigit('3');
		PinpadDevice.inputDigit('4');
		assertTrue(pinpad.sendKey(Pinpad.KEY_ENTER));
		// The expected online block is the work key encrypting 041234 padded with F to 8 bytes,
		// for the digits 1234. Each digit first gives an input event with the count so far.
		byte[] block = des(Cipher.ENCRYPT_MODE, WORK, BytesUtil.hexString2Bytes("041234FFFFFFFFFF"));
		assertEquals("[input 1, input 2, input 3, input 4, pin " + BytesUtil.bytes2HexString(block) + "]", events.toString());
		events.clear();
		pinpad.inputOfflinePin();
		PinpadDevice.inputDigit('9');
		// CLEAR drops the digit and is reported as input 0. ENTER with nothing entered then
		// reports no pin, and cancelInput on the next entry reports cancel.
		assertTrue(pinpad.sendKey(Pinpad.KEY_CLEAR));
		assertTrue(pinpad.sendKey(Pinpad.KEY_ENTER));
		pinpad.inputOfflinePin();
		assertTrue(pinpad.cancelInput());
		assertEquals("[input 1, input 0, no pin, cancel]", events.toString());
		// ENTER below the fewest digits goes on; a digit past the most is not taken.
		events.clear();
		pinpad.setPinLengthLimit(new byte[]{4, 6});
		pinpad.inputOfflinePin();
		PinpadDevice.inputDigit('5');
		PinpadDevice.inputDigit('8');
		assertTrue(pinpad.sendKey(Pinpad.KEY_ENTER));
		for (char digit : "12345".toCharArray())
			PinpadDevice.inputDigit(digit);
		assertTrue(pinpad.sendKey(Pinpad.KEY_ENTER));
		// The two early digits stay, and ENTER at 2 digits gives no event. 1234 brings the count
		// to 6, and the 5 is dropped. The offline block comes back as text ending in the digits
		// 581234 and F padding.
		assertEquals("[input 1, input 2, input 3, input 4, input 5, input 6, pin 26581234FFFFFFFF]", events.toString());
	}

	@Test
	public void sm4KeysMacsAndPinBlocks() throws Exception {
		byte[] main = BytesUtil.hexString2Bytes("0123456789ABCDEFFEDCBA9876543210");
		byte[] work = BytesUtil.hexString2Bytes("00112233445566778899AABBCCDDEEFF");
		// SM4 comes from the Bouncy Castle provider so the test can compute the expected results.
		Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", new BouncyCastleProvider());
		sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(main, "SM4"));
		byte[] encWork = sm4.doFinal(work);
		// SM4 is switched on through a static setter, so it is always switched off again in
		// finally to keep it out of other tests.
		Pinpad.setSM4Enabled(true);
		try {
			assertTrue(pinpad.loadMainKey(2, main));
			assertTrue(pinpad.loadWorkKey(2, Pinpad.KEYTYPE_MAC_KEY, 10, encWork));
			assertTrue(pinpad.loadWorkKey(2, Pinpad.KEYTYPE_PIN_KEY, 11, encWork));
			sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(work, "SM4"));
			// The SM4 check value is the first 8 bytes of the key encrypting 16 zero bytes;
			// calcKCV for key 3 must return the same value.
			assertTrue(pinpad.loadEncryptMainKey(2, 3, encWork, BytesUtil.subBytes(sm4.doFinal(new byte[16]), 0, 8)));
			assertArrayEquals(BytesUtil.subBytes(sm4.doFinal(new byte[16]), 0, 8), pinpad.calcKCV(3));
			// The MAC is the last 16-byte block of the SM4 CBC over the zero-padded data.
			byte[] data = "0200 message body".getBytes();
			byte[] chain = new byte[16];
			// The 17-byte data fills two blocks, the second holding its last byte and 15 zeros.
			// The bound of 32 fits only this data length.
			for (int i = 0; i < 32; i += 16) {
				for (int j = 0; j < 16; j++)
					chain[j] ^= i + j < data.length ? data[i + j] : 0;
				chain = sm4.doFinal(chain);
			}
			assertArrayEquals(chain, pinpad.calcMAC(0, 10, data));
			pinpad.inputOnlinePin(11);
			for (char digit : "1234".toCharArray())
				PinpadDevice.inputDigit(digit);
			assertTrue(pinpad.sendKey(Pinpad.KEY_ENTER));
			// The SM4 block is 16 bytes, so the plain block 041234 is padded with F to 16 bytes
			// before encryption.
			byte[] block = sm4.doFinal(BytesUtil.hexString2Bytes("041234FFFFFFFFFFFFFFFFFFFFFFFFFF"));
			assertEquals("pin " + BytesUtil.bytes2HexString(block), events.get(events.size() - 1));
		} finally {
			Pinpad.setSM4Enabled(false);
		}
	}

	@Test
	public void errorPaths() throws Exception {
		events.clear();
		// A one-second timeout with 1.5 seconds of sleep lets the entry time out, reported once
		// through onError as ff01.
		pinpad.setTimeout(1);
		pinpad.inputOfflinePin();
		Thread.sleep(1500);
		assertEquals("[error ff01]", events.toString());
		assertEquals("PIN输入超时", pinpad.getErrorDescription(Pinpad.EXTEND_ERR_INPUT_TIMEOUT));
		assertNull(pinpad.calcMAC(0, 99, new byte[8]));
		assertEquals(0x27, pinpad.getLastError());
		// A Pinpad that was never opened refuses to load a main key.
		Pinpad closed = new Pinpad(0, "IPP");
		assertFalse(closed.loadMainKey(1, MAIN));
		// A cache that fails to save does not make loadWorkKey fail.
		Pinpad.setEncryptedKeyCache(new NullEncryptedKeyCache() {
			@Override
			public boolean saveKey(int appsn, int keyID, EncryptedKeyInfo keyInfo) {
				return false;
			}
		});
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_MAC_KEY, 9, des(Cipher.ENCRYPT_MODE, MAIN, WORK)));
	}
}
