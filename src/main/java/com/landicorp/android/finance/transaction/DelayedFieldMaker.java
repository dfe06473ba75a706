/*
 * Reports whether a packet field is delayed and builds that field into a packet on demand.
 */
package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.communicate.Packet;

public interface DelayedFieldMaker {

    boolean isDelayed();

    void makeField(DataManager packetBuilder, Packet packet);
}
