/*
 * Meets the cache contract while storing nothing: every write and clear returns false and every
 * lookup returns null, so a read after a save still misses.
 */
package com.landicorp.android.eptandapi.pinpad;

// 不缓存
public class NullEncryptedKeyCache implements EncryptedKeyCache {

    @Override
    public boolean saveKey(int appsn, int keyID, EncryptedKeyInfo keyInfo) {
        return false;
    }

    @Override
    public EncryptedKeyInfo getKey(int appsn, int keyID) {
        return null;
    }

    @Override
    public boolean clearKap(int appsn) {
        return false;
    }

    @Override
    public boolean clearAll() {
        return false;
    }

    @Override
    public boolean deleteKey(int appsn, int keyID) {
        return false;
    }
}
