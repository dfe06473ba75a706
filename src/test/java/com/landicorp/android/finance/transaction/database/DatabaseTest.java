/*
 * Robolectric tests of the XML-described database layer. Each test builds a DatabaseManager from
 * table markup that MapFileOpenHelper serves from memory, then works on one table or view through
 * DatabaseTable: record calls take DBRecord maps, and object calls map rows to Item. Every load
 * opens the same test.db, so rows written by one load are still there in the next load within a
 * test; the view and upgrade checks rely on this.
 */
package com.landicorp.android.finance.transaction.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptandapi.pinpad.DBEncryptedKeyCache;
import com.landicorp.android.eptandapi.pinpad.EncryptedKeyCache;
import com.landicorp.android.finance.transaction.util.MapFileOpenHelper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	/**
	 * Row type named by the tables' class attribute; its id and amount match the field names that
	 * the object-record calls fill and read.
	 */
	public static class Item {
		private String id;
		private String amount;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getAmount() {
			return amount;
		}

		public void setAmount(String amount) {
			this.amount = amount;
		}
	}

	/**
	 * Binary name of the nested Item (nested classes take $), placed in each table's class
	 * attribute.
	 */
	static final String ITEM = "com.landicorp.android.finance.transaction.database.DatabaseTest$Item";

	/**
	 * Wraps the markup in a Database element for test.db and loads it as db.xml; app.xml is never
	 * put in the helper, so opening it there gives null. handler may be null.
	 */
	static DatabaseManager load(String tables, DatabaseUpgradeHandler handler) {
		MapFileOpenHelper helper = new MapFileOpenHelper();
		helper.files.put("db.xml", "<Database name=\"test.db\">" + tables + "</Database>");
		return new DatabaseLoader(handler).load(RuntimeEnvironment.getApplication(), "app.xml", "db.xml", helper);
	}

	static final String TABLE_ONLY = "<table name=\"item\" primaryKey=\"id\" class=\"" + ITEM + "\"><field name=\"id\"/><field name=\"amount\"/></table>";
	/**
	 * The view compares ids as text, so '10' would fall below '2'. TABLE_ONLY leaves out the view,
	 * whose select names amount, for the case that renames that field.
	 */
	static final String TABLE = TABLE_ONLY + "<view name=\"big\">select id, amount from item where id >= '2'</view>";

	static DBRecord record(String id, String amount) {
		DBRecord r = new DBRecord();
		r.add("id", id);
		r.add("amount", amount);
		return r;
	}

	@Test
	public void tablesAndViewsKeepRecords() {
		DatabaseTable t = load(TABLE, null).getTable("item");
		assertTrue(t.addRecord(record("1", "50")));
		assertTrue(t.addRecord(record("2", "150")));
		assertTrue(t.addRecord(record("3", "250")));
		assertTrue(t.modifyRecord(record("2", "175")));
		assertEquals("175", t.findRecordById("2").get("amount"));
		// findRecords takes an SQL condition; ids are text, so id > '1' matches 2 and 3.
		assertEquals(2, t.findRecords("id > '1'").size());
		assertEquals("3", t.getLastRecord().get("id"));
		assertEquals(2, t.readRecord(2, 5).size());
		assertEquals(3, t.getRecordCount());
		assertTrue(t.contains("id = '1'"));
		assertTrue(t.deleteRecord("1"));
		assertTrue(t.deleteRecord(record("3", "250")));
		assertFalse(t.contains("id = '1'"));
		// Row 1 was deleted by key and row 3 by a whole record, so only row 2 remains.
		assertEquals(1, t.getRecordCount("id = '2'"));
		// The view reads every row it holds, and a second start finds it again.
		t.addRecord(record("4", "400"));
		// A fresh load reopens test.db with rows 2 and 4, both at least '2' as text, so the view
		// returns both.
		DatabaseTable view = load(TABLE, null).getTable("big");
		assertEquals(2, view.readRecord(-1, 0).size());
		assertEquals("4", view.findRecords("id = '4'").get(0).get("id"));
	}

	@Test
	public void foreachHandsRecordsOnWithNext() {
		DatabaseTable t = load(TABLE, null).getDefaultTable();
		t.addRecord(record("1", "10"));
		t.addRecord(record("2", "20"));
		final List<String> seen = new ArrayList<String>();
		assertTrue(t.foreachRecord(null, new DatabaseTable.EachRecordHandler() {
			@Override
			protected void handleRecord(DBRecord record) {
				seen.add(record.get("id"));
				// handleRecord calls next() to move on, and onDone follows the last record, giving
				// [1, 2, done].
				next();
			}

			@Override
			protected void onDone() {
				seen.add("done");
			}
		}));
		assertEquals("[1, 2, done]", seen.toString());
		// A condition that no row meets gives false; the handler here is null.
		assertFalse(t.foreachRecord("id = '9'", null));
	}

	@Test
	public void objectRecordsMapToTheNamedClass() {
		DatabaseTable t = load(TABLE, null).getTable("item");
		Item item = new Item();
		item.setId("7");
		item.setAmount("70");
		assertTrue(t.addObjectRecord(item));
		Item found = t.findObjectRecordById("7");
		assertEquals("70", found.getAmount());
		item.setAmount("77");
		assertTrue(t.modifyObjectRecord(item));
		List<Item> all = t.readObjectRecord(-1, 0);
		assertEquals("77", all.get(0).getAmount());
		assertTrue(t.deleteObjectRecord(item));
		assertEquals(0, t.getRecordCount());
		assertNull(t.findObjectRecordById("7"));
		// An object is refreshed by the table's own primary key.
		DatabaseTable amounts = load("<table name=\"amounts\" primaryKey=\"amount\" class=\"" + ITEM + "\"><field name=\"id\"/><field name=\"amount\"/></table>", null).getTable("amounts");
		assertTrue(amounts.addObjectRecord(item));
		Item fresh = new Item();
		assertTrue(amounts.refreshObject("77", fresh));
		assertEquals("7", fresh.getId());
		assertFalse(amounts.refreshObject("7", fresh));
	}

	@Test
	public void changedTableIsUpgradedOrRebuilt() {
		DatabaseTable t = load(TABLE, null).getTable("item");
		t.addRecord(record("1", "10"));
		final List<String> old = new ArrayList<String>();
		String wider = TABLE.replace("<field name=\"amount\"/>", "<field name=\"amount\"/><field name=\"memo\"/><field name=\"kind\"/>");
		t = load(wider, new DatabaseUpgradeHandler() {
			@Override
			public void onBeforeTableFieldsChanged(DatabaseTable table, UpgradeContext context, List<String> oldFields) {
				old.addAll(oldFields);
				// The handler sees the old fields [id, amount] and adds the two new columns
				// itself, and row 1 keeps its amount of 10.
				table.addColumns("memo", "kind");
			}
		}).getTable("item");
		assertEquals("[id, amount]", old.toString());
		assertEquals("10", t.findRecordById("1").get("amount"));
		String narrow = TABLE_ONLY.replace("<field name=\"amount\"/>", "<field name=\"total\"/>");
		// This handler adds nothing; amount becomes total, and row 1 is gone afterwards.
		t = load(narrow, new DatabaseUpgradeHandler() {
			@Override
			public void onBeforeTableFieldsChanged(DatabaseTable table, UpgradeContext context, List<String> oldFields) {
			}
		}).getTable("item");
		assertEquals(0, t.getRecordCount());
	}

	@Test
	public void emptyRecordsAndUpdatesWithoutPrimaryKeyChangeNothing() {
		// plain has no primaryKey: an empty record is refused, and modify and delete by key leave
		// row 1 with amount 10.
		DatabaseTable t = load("<table name=\"plain\"><field name=\"id\"/><field name=\"amount\"/></table>", null).getTable("plain");
		assertFalse(t.addRecord(new DBRecord()));
		t.addRecord(record("1", "10"));
		t.modifyRecord(record("1", "99"));
		assertEquals("10", t.findRecords("id = '1'").get(0).get("amount"));
		assertFalse(t.deleteRecord("1"));
		// A name that the description does not define gives null.
		assertNull(load(TABLE, null).getTable("missing"));
	}

	@Test
	public void keyCacheKeepsPinpadKeysInATable() {
		// The cache works on the loaded database; the key saved under (0, 108) reads back with its
		// main key id and all 8 bytes, and is gone after deleteKey.
		DBEncryptedKeyCache cache = new DBEncryptedKeyCache(load(TABLE, null).getDatabase());
		EncryptedKeyCache.EncryptedKeyInfo info = new EncryptedKeyCache.EncryptedKeyInfo();
		info.setKey(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
		info.setMainKeyId(1);
		info.setType(0);
		info.setKeyType(1);
		assertTrue(cache.saveKey(0, 108, info));
		assertEquals(1, cache.getKey(0, 108).getMainKeyId());
		assertEquals(8, cache.getKey(0, 108).getKey().length);
		assertTrue(cache.deleteKey(0, 108));
		assertNull(cache.getKey(0, 108));
	}
}
