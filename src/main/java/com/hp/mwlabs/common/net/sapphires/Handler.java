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
    public static final String CLASS = (Handler.handlerClass == null ? (Handler.handlerClass = classForName("com.hp.mwlabs.common.net.sapphires.Handler")) : Handler.handlerClass).getName();

    /** Cache the class object. */
    static Class handlerClass;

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

    /** Load a class. */
    static Class classForName(String className) {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe)
        {
            // Turns a missing class into an Error, so a failure in the static initializer of CLASS
            // surfaces as a class-loading failure rather than a checked exception.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
