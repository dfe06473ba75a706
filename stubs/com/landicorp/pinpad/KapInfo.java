// Stand-in for the terminal vendor's pinpad SDK: a key area's information.
package com.landicorp.pinpad;

public class KapInfo {
}
