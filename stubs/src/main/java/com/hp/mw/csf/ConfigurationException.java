/*
 * Stand-in for the host service framework (not part of the broker): a failure of a service's
 * configuration, a kind of service failure.
 */
package com.hp.mw.csf;

public class ConfigurationException extends ServiceException {
    public ConfigurationException(String className, int messageId, Object... args) {
        super(className, messageId, args);
    }

    public ConfigurationException(String className, int messageId, Throwable cause, Object... args) {
        super(className, messageId, cause, args);
    }
}
