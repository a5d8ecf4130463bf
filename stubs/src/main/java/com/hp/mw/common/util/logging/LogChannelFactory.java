/*
 * Stand-in for the host's logging library (not part of the broker): one channel a name.
 */
package com.hp.mw.common.util.logging;

import java.util.HashMap;
import java.util.Map;

public class LogChannelFactory {
    private static final Map s_channels = new HashMap();

    public static synchronized LogChannel getChannel(String name) {
        LogChannel channel = (LogChannel) s_channels.get(name);
        if (channel == null) {
            channel = new LogChannel(name);
            s_channels.put(name, channel);
        }
        return channel;
    }
}
