// Stand-in for the terminal vendor's device SDK: the contactless CPU card driver, handed to the qPBOC listener.
package com.landicorp.android.eptapi.card;

public class RFCpuCardDriver {
}
