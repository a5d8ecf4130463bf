/*
 * Stand-in for the host's common library (not part of the broker): an IllegalArgumentException
 * with a message looked up by class name and key.
 */
package com.hp.mw.common.lang;

public class LocalizedIllegalArgumentException extends IllegalArgumentException {
    public LocalizedIllegalArgumentException(String className, String key, Object... args) {
        super(LocalizedException.format(className, key, args));
    }
}
