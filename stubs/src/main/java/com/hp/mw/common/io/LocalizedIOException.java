/*
 * Stand-in for the host's common library (not part of the broker): an IOException with a message
 * looked up by class name and message id.
 */
package com.hp.mw.common.io;

import java.io.IOException;

public class LocalizedIOException extends IOException {
    public LocalizedIOException(String className, int messageId, Object... args) {
        super(new com.hp.mw.common.lang.LocalizedException(className, messageId, args).getMessage());
    }
}
