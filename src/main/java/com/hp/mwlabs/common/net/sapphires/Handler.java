package com.hp.mwlabs.common.net.sapphires;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler whose connections open SSL sockets to the URL's host and port.
 */
public class Handler extends URLStreamHandler
{
    /**
     * The name of this class.
     */
    public static final String CLASS = Handler.class.getName();

    /**
     * protected URLConnection openConnection( URL u )
     * @param u - the url to open the connection
     * 
     * Create a new URLConnection to the given url
     */
    protected URLConnection openConnection( URL u )
            throws IOException
    {
        // Each call yields a new, unconnected connection; the socket is opened only by connect()
        // or a stream getter.
        return new SapphiresURLConnection( u );
    }

    /**
     * public String toString()
     * 
     * Return the classname
     */
    public String toString()
    {
        return this.getClass().getName();
    }
}
