/*
 * Stand-in for the host's logging library (not part of the broker): writes messages to standard
 * error, one line each, up to the level named by the system property "lbb.log.level" (critical,
 * error, warning, info or debug; info by default). A message is a class name and message id, or a
 * key, with arguments; its text comes from the class's resource bundle when there is one.
 */
package com.hp.mw.common.util.logging;

import com.hp.mw.common.util.ResourceManager;

import java.util.Arrays;

public class LogChannel implements LogConstants {
    private static final String[] LEVELS = {"", "CRITICAL", "ERROR", "WARNING", "INFO", "DEBUG"};

    private final String m_name;
    private final Logger m_logger;

    LogChannel(String name) {
        m_name = name;
        m_logger = new Logger(this);
    }

    public Logger getLogger() {
        return m_logger;
    }

    static int threshold() {
        String level = System.getProperty("lbb.log.level", "info");
        for (int i = 1; i < LEVELS.length; i++) {
            if (LEVELS[i].regionMatches(true, 0, level, 0, Math.min(level.length(), 4))) {
                return i;
            }
        }
        return LOG_LEVEL_INFO;
    }

    public boolean isLogging(int level) {
        return level <= threshold();
    }

    /** Logs the message of <code>className</code> numbered <code>messageId</code>. */
    public void log(int level, String className, int messageId, Object... args) {
        if (isLogging(level)) {
            String key = String.valueOf(messageId);
            String text = ResourceManager.formatString(className, key, null, args);
            write(level, text != null ? text : className.substring(className.lastIndexOf('.') + 1) + "#" + key
                + (args.length > 0 ? " " + Arrays.asList(args) : ""));
        }
    }

    public void log(int level, String className, Throwable t) {
        log(level, t);
    }

    public void log(int level, Throwable t) {
        if (isLogging(level)) {
            write(level, String.valueOf(t));
            if (threshold() >= LOG_LEVEL_DEBUG) {
                t.printStackTrace();
            }
        }
    }

    void write(int level, String text) {
        System.err.println("[" + m_name + "] " + LEVELS[level] + " " + text);
    }
}
