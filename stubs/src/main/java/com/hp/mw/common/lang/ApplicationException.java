/*
 * Stand-in for the host's common library (not part of the broker): the failure of a program's
 * start.
 */
package com.hp.mw.common.lang;

public class ApplicationException extends WrapperException {
    public ApplicationException(String className, int messageId, Throwable cause, Object... args) {
        super(className, messageId, cause, args);
    }
}
