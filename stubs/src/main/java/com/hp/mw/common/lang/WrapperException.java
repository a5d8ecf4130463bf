/*
 * Stand-in for the host's common library (not part of the broker): a localized exception that
 * wraps a cause.
 */
package com.hp.mw.common.lang;

public class WrapperException extends LocalizedException {
    public WrapperException(String className, int messageId, Object... args) {
        super(className, messageId, args);
    }

    public WrapperException(String className, int messageId, Throwable cause, Object... args) {
        super(className, messageId, args);
        initCause(cause);
    }

    /** The innermost cause, or null when there is none. */
    public Throwable getRootCause() {
        Throwable root = getCause();
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
