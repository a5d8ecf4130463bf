/*
 * Stand-in for the host's common library (not part of the broker): names the key that licence
 * files are read with. It holds no key; the licence stand-in refuses every licence.
 */
package com.hp.mw.common.util;

public class SEA {
    public static final byte[] DEFAULT_KEY = new byte[0];
}
