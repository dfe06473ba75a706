/*
 * Stores encrypted key records in one SQLite table of the given database, so they outlast the
 * process. Each row is keyed by a text id made of appsn, an underscore and keyID, and holds the
 * key bytes plus type, key type and main key id. The constructor creates the table only when a
 * sqlite_master lookup finds none. Writes and clears print SQL failures and return false, and
 * reads return null on a miss or a failure.
 */
package com.landicorp.android.eptandapi.pinpad;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class DBEncryptedKeyCache implements EncryptedKeyCache {
    private SQLiteDatabase database;
    private static final String TABLE_NAME = "__pinpad_key_cache__";

    public DBEncryptedKeyCache(SQLiteDatabase database) {
        this.database = database;
        // If exists() itself fails it returns false, so the create is tried anyway. The
        // SQLiteException that follows when the table is already there is printed, not thrown.
        if (!exists()) {
            try {
                // Only id has a constraint and no column has a declared type, so SQLite keeps each
                // bound value as given, for example the key as a blob.
                database.execSQL("create table " + TABLE_NAME + "(id primary" +
                        " key not null, key, type, keytype, mainkeyid)");
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean exists() {
        boolean exists = false;
        Cursor cur = null;
        try {
            cur = database.rawQuery("select count(0) from sqlite_master where type = " +
                    "'table' and tbl_name = '" + TABLE_NAME + "'", null);
            // A count query always yields one row, so this loop reads it once; a count above zero
            // means the table is present.
            while (cur.moveToNext()) {
                exists = cur.getInt(0) > 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return exists;
    }


    @Override
    public boolean saveKey(int appsn, int keyID, EncryptedKeyInfo keyInfo) {
        try {
            // getKey and deleteKey build the same id format, e.g. appsn 3 and keyID 12 give
            // "3_12".
            String key = appsn + "_" + keyID;
            // "replace into" overwrites a row with the same id, so saving one appsn and keyID pair
            // twice keeps only the latest key info.
            database.execSQL("replace into " + TABLE_NAME + "(id" +
                    ", key, type, keytype, mainkeyid) values(?, ?, ?, ?, ?)", new Object[]{key,
                    keyInfo.getKey(), keyInfo.getType(), keyInfo.getKeyType(), keyInfo.getMainKeyId()});
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public EncryptedKeyInfo getKey(int appsn, int keyID) {
        Cursor cur = null;
        try {
            String key = appsn + "_" + keyID;
            String sql = "select key, type, keytype, mainkeyid from " + TABLE_NAME +
                    " where id = '" + key + "'";
            cur = database.rawQuery(sql, null);
            // No row means the id was never saved or was deleted; null is returned and the finally
            // block still closes the cursor.
            if (!cur.moveToNext())
                return null;
            EncryptedKeyInfo keyInfo = new EncryptedKeyInfo();
            keyInfo.setKey(cur.getBlob(0));
            keyInfo.setType(cur.getInt(1));
            keyInfo.setKeyType(cur.getInt(2));
            keyInfo.setMainKeyId(cur.getInt(3));
            return keyInfo;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return null;
    }

    @Override
    public boolean clearKap(int appsn) {
        try {
            // '_' is a LIKE wildcard, so it is escaped to match only this kap's ids
            String key = appsn + "!_";
            // Worked case: appsn 3 gives the pattern "3!_%", which deletes "3_12" but keeps
            // "31_2". An unescaped "3_%" would match both.
            database.execSQL("delete from " + TABLE_NAME + " where id like '" + key + "%' escape '!'");
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean clearAll() {
        try {
            // Removes every row but keeps the table, so later saves need no re-creation.
            database.execSQL("delete from " + TABLE_NAME);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean deleteKey(int appsn, int keyID) {
        try {
            String key = appsn + "_" + keyID;
            database.execSQL("delete from " + TABLE_NAME + " where id = '" + key + "'");
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

}
