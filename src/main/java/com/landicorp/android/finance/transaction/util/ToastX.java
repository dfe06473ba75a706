/*
 * Declares no members, so it carries no behaviour of its own.
 */
package com.landicorp.android.finance.transaction.util;

public class ToastX {
}
