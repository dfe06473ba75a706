/*
 * Robolectric tests of the transaction utilities: TLV parsing and building, ISO 8583 packing by a
 * PacketConfig, string and reflection helpers, platform detection by system property, and recovery
 * through the FileSynchronizer backup that SyncedSettings relies on.
 */
package com.landicorp.android.finance.transaction.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.finance.packet.PacketConfig;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	public static class Bean {
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	@Test
	public void tlvListsParseFindRetainRemoveAndBuild() {
		// 9F26 with a long-form length, 82, and a trailing byte that cannot be read.
		TLVDataList list = TLVDataList.fromBinary("9F2681020102" + "82025800" + "95");
		// The lone trailing 95 has no length byte and is dropped, leaving 9F26 and 82.
		assertEquals(2, list.size());
		assertEquals("0102", list.getTLV("9F26").getValue());
		// toString keeps the long-form length 81 02 as it was read.
		assertEquals("9F2681020102", list.getTLV(0).toString());
		assertTrue(list.contains("82"));
		list.addTLV(TLVData.fromData("95", new byte[5]));
		assertEquals(2, list.getTLVs("95", "9F26").size());
		list.retainAll("82", "95");
		// 82 stays first, then the added 95 with length 05 and five zero bytes.
		assertEquals("8202580095050000000000", list.toString());
		list.remove("82");
		assertEquals("95050000000000", list.toString());
		// 128 exceeds the 127 that a single length byte holds, so the length takes 81 80: 1 + 2 +
		// 128 = 131.
		assertEquals(131, TLVData.fromData("71", new byte[128]).getRawData().length);
		assertFalse(TLVData.fromData("", new byte[1]).isValid());
		// 9F26 claims 5 bytes, but only 1 follows, so nothing is parsed.
		assertNull(TLVData.fromRawData(new byte[]{(byte) 0x9F, 0x26, 0x05, 1}, 0));
	}

	@Test
	public void packetsPackAndUnpackByTheirConfig() {
		PacketConfig config = new PacketConfig("p");
		config.addField(0, new PacketConfig.FieldConfig("n", 4, null));
		config.addField(2, new PacketConfig.FieldConfig("n", 19, "LL"));
		config.addField(41, new PacketConfig.FieldConfig("an", 8, null));
		config.addField(55, new PacketConfig.FieldConfig("b", 255, "LLL"));
		config.addField(70, new PacketConfig.FieldConfig("n", 3, null));
		ISO8583Packet packet = new ISO8583Packet(config);
		packet.setField(0, "0800");
		packet.setField(2, "6222021234567890123");
		packet.setField(41, "T1");
		packet.setField(55, "9F2601AA");
		packet.setField(70, "1");
		packet.setField(99, "ignored");
		byte[] data = packet.toBinary();
		// Bitmap bit 1 marks a second bitmap because field 70 lies past 64; bytes 80 and 02 mark
		// fields 41 and 55, and the second bitmap's 04 marks 70. The 19 digits get a leading 0, T1
		// is padded with spaces, 55 has an LLL length of 0004, 70 becomes 001, and field 99, which
		// is not configured, is left out.
		assertEquals("0800" + "C000000000800200" + "0400000000000000" + "19" + "06222021234567890123"
				+ "5431202020202020" + "0004" + "9F2601AA" + "0001", com.landicorp.android.eptapi.utils.BytesUtil.bytes2HexString(data));
		ISO8583Packet back = new ISO8583Packet(config);
		back.fromBinary(data);
		assertEquals("6222021234567890123", back.getField(2));
		assertEquals("T1      ", back.getField(41));
		assertEquals("001", back.getField(70));
		// Thirteen characters exceed field 41's 8; the error comes from toBinary, not setField.
		packet.setField(41, "TOO LONG TEXT");
		try {
			packet.toBinary();
			throw new AssertionError();
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void helpersTheJobsRestOn() throws Exception {
		// The third argument is a length: (1, 2) gives 23, and a length of 5 from index 2 is cut
		// at the end to 34.
		assertEquals("34", StringUtil.subString("1234", 2, 5));
		assertEquals("23", StringUtil.subString("1234", 1, 2));
		// true pads at the front, here with six zeros up to 8.
		assertEquals("00000012", FieldTypeUtil.addPadding("12", true, '0', 8));
		Bean bean = DataFactory.createObject(Bean.class);
		assertTrue(DataFactory.setMemberValue(bean, "name", "x"));
		assertEquals("[name]", DataFactory.getDeclaredStringMemberNames(bean).toString());
		// Names come from the class passed, so the anonymous subclass's extra field is not listed.
		assertEquals("[name]", DataFactory.getDeclaredStringMemberNames(Bean.class, new Bean() {
			String extra;
		}).toString());
		assertEquals("x", DataFactory.getStringMembers(bean).get(0).second);
		DataBuilder builder = DataBuilder.forData(new Bean());
		builder.setMember("name", "y");
		ShadowSystemProperties.override("ro.epay.platform.name", "AND-Q2-X");
		// AND-Q2-X counts as a V3 platform name and OTHER does not; the second check also accepts
		// a null context.
		assertTrue(DeviceUtil.isV3Platform(RuntimeEnvironment.getApplication()));
		ShadowSystemProperties.override("ro.epay.platform.name", "OTHER");
		assertFalse(DeviceUtil.isV3Platform(null));
		// An unset key gives the default that was passed in.
		assertTrue(SystemPropertiesProxy.getBoolean(null, "no.such.key", true));
	}

	@Test
	public void fileSynchronizerKeepsACopyUntilTheWriteEnds() throws Exception {
		File file = folder.newFile("settings.properties");
		Files.write(file.toPath(), "old".getBytes());
		FileSynchronizer sync = new FileSynchronizer(file.getPath());
		// mark copies the file to a .bak next to it, and sync after the write deletes that copy.
		sync.mark();
		File backup = new File(file.getPath() + ".bak");
		assertEquals("old", new String(Files.readAllBytes(backup.toPath())));
		Files.write(file.toPath(), "new".getBytes());
		sync.sync();
		assertFalse(backup.exists());
		SyncedSettings settings = new SyncedSettings(file);
		settings.setValue("k", "v");
		settings.sync();
		assertEquals("v", new SyncedSettings(file).getValue("k"));
		// A write cut off before sync is undone at the next start.
		new FileSynchronizer(file.getPath()).mark();
		Files.write(file.toPath(), "k=".getBytes());
		// The new SyncedSettings finds the .bak left by mark and gets v back over the cut-off k=,
		// and the backup is removed.
		assertEquals("v", new SyncedSettings(file).getValue("k"));
		assertFalse(backup.exists());
	}
}
