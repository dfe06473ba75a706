/*
 * Declares storage for encrypted key records addressed by an appsn and keyID pair. Writes and
 * clears report success as a boolean.
 */
package com.landicorp.android.eptandapi.pinpad;

public interface EncryptedKeyCache {
    /**
     * 保存密钥
     *
     * @param appsn   appsn
     * @param keyID   keyID
     */
    boolean saveKey(int appsn, int keyID, EncryptedKeyInfo keyInfo);

    /**
     * 获取密钥
     *
     * @param appsn appsn
     * @param keyID keyID
     */
    EncryptedKeyInfo getKey(int appsn, int keyID);

    /**
     * 清除缓存
     *
     * @param appsn appsn
     */
    boolean clearKap(int appsn);

    /**
     * 清除所有缓存
     */
    boolean clearAll();

    /**
     * 删除密钥
     *
     * @param appsn appsn
     * @param keyID keyID
     */
    boolean deleteKey(int appsn, int keyID);

    /**
     * Plain holder for one cached key: the key bytes and three ints. getKey returns the stored
     * array itself, so a caller that changes it changes the holder too.
     */
    class EncryptedKeyInfo {
        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getMainKeyId() {
            return mainKeyId;
        }

        public void setMainKeyId(int mainKeyId) {
            this.mainKeyId = mainKeyId;
        }

        public byte[] getKey() {
            return key;
        }

        public void setKey(byte[] key) {
            this.key = key;
        }

        public int getKeyType() {
            return keyType;
        }

        public void setKeyType(int keyType) {
            this.keyType = keyType;
        }

        private int type;
        private int mainKeyId;
        private byte[] key;
        private int keyType;
    }
}
