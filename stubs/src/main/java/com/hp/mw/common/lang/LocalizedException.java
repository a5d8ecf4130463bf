/*
 * Stand-in for the host's common library (not part of the broker): an exception whose message is
 * looked up by class name and message id in that class's resource bundle, with the arguments
 * formatted in; without an entry the message is "class#id: arguments".
 */
package com.hp.mw.common.lang;

import com.hp.mw.common.util.ResourceManager;

import java.util.Arrays;

public class LocalizedException extends Exception {
    private final String m_className;
    private final int m_messageId;
    private final Object[] m_args;

    public LocalizedException(String className, int messageId, Object... args) {
        m_className = className;
        m_messageId = messageId;
        m_args = args == null ? new Object[0] : args;
    }

    public String getMessage() {
        return format(m_className, String.valueOf(m_messageId), m_args);
    }

    static String format(String className, String key, Object[] args) {
        String message = ResourceManager.formatString(className, key, null, args);
        return message != null ? message : className + "#" + key + ": " + Arrays.asList(args);
    }
}
