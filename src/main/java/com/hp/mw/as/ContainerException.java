package com.hp.mw.as;

import com.hp.mw.common.lang.WrapperException;

/**
 * Thrown when a container fails to process a request.
 */
public class ContainerException extends WrapperException {
    /**
     * All four arguments go to WrapperException unchanged, so the cause stays attached.
     */
    public ContainerException(String className, int messageId, Throwable cause, Object... args) {
        super(className, messageId, cause, args);
    }
}
