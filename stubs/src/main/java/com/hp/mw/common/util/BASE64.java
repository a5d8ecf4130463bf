/*
 * Stand-in for the host's common library (not part of the broker): BASE64 through
 * java.util.Base64. With multiLine set, encoding breaks lines and decoding drops line breaks.
 */
package com.hp.mw.common.util;

import java.util.Base64;

public class BASE64 {
    /** @throws IllegalArgumentException if the text is no BASE64. */
    public static byte[] decode(String data, boolean multiLine) {
        if (multiLine) {
            data = data.replace("\r", "").replace("\n", "");
        }
        return Base64.getDecoder().decode(data.trim());
    }

    public static String encode(byte[] data, boolean multiLine) {
        return (multiLine ? Base64.getMimeEncoder() : Base64.getEncoder()).encodeToString(data);
    }
}
