/*
 * Stand-in for the host's common library (not part of the broker): the failure of a handler's run.
 */
package com.hp.mw.common.util;

import com.hp.mw.common.lang.WrapperException;

public class ExecutionException extends WrapperException {
    public ExecutionException(String className, int messageId, Throwable cause, Object... args) {
        super(className, messageId, cause, args);
    }
}
