/*
 * Stand-in for the host's logging library (not part of the broker): logs keyed messages with
 * arguments through its channel.
 */
package com.hp.mw.common.util.logging;

import java.util.Arrays;

public class Logger implements LogConstants {
    private final LogChannel m_channel;

    Logger(LogChannel channel) {
        m_channel = channel;
    }

    public void critical(String key, Object... args) {
        log(LOG_LEVEL_CRITICAL, key, args);
    }

    public void error(String key, Object... args) {
        log(LOG_LEVEL_ERROR, key, args);
    }

    public void warn(String key, Object... args) {
        log(LOG_LEVEL_WARNING, key, args);
    }

    public void info(String key, Object... args) {
        log(LOG_LEVEL_INFO, key, args);
    }

    public void debug(String key, Object... args) {
        log(LOG_LEVEL_DEBUG, key, args);
    }

    public void log(int level, Throwable t) {
        m_channel.log(level, t);
    }

    private void log(int level, String key, Object[] args) {
        if (m_channel.isLogging(level)) {
            m_channel.write(level, key + (args.length > 0 ? " " + Arrays.asList(args) : ""));
        }
    }
}
