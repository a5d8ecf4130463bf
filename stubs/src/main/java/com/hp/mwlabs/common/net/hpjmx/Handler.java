/*
 * Stand-in for the host's JMX URL handler (not part of the broker): lets hpjmx://host:port URLs,
 * which name a VM's JMX port, parse. Nothing in this program opens one.
 */
package com.hp.mwlabs.common.net.hpjmx;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    protected URLConnection openConnection(URL url) throws IOException {
        throw new IOException("hpjmx URLs are not opened: " + url);
    }
}
