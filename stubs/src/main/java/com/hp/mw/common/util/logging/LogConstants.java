/*
 * Stand-in for the host's logging library (not part of the broker): the log levels.
 */
package com.hp.mw.common.util.logging;

public interface LogConstants {
    int LOG_LEVEL_CRITICAL = 1;
    int LOG_LEVEL_ERROR = 2;
    int LOG_LEVEL_WARNING = 3;
    int LOG_LEVEL_INFO = 4;
    int LOG_LEVEL_DEBUG = 5;
}
