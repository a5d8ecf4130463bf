/*
 * Stand-in for the host service framework (not part of the broker): a failure of a service's
 * lifecycle.
 */
package com.hp.mw.csf;

import com.hp.mw.common.lang.WrapperException;

public class ServiceException extends WrapperException {
    public ServiceException(String className, int messageId, Object... args) {
        super(className, messageId, args);
    }

    public ServiceException(String className, int messageId, Throwable cause, Object... args) {
        super(className, messageId, cause, args);
    }
}
