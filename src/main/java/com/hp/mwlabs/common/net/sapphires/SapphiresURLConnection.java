package com.hp.mwlabs.common.net.sapphires;

import com.hp.mw.common.net.SocketURLConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

public class SapphiresURLConnection extends URLConnection implements SocketURLConnection
{
    /**
     * The name of this class.
     */
    public static final String CLASS = SapphiresURLConnection.class.getName();

    /**
     * The SocketFactory used to create new sockets.
     */
    private static SocketFactory s_socketFactory = null;

    /**
     * The socket to the remote host.  Null if connect() has
     * not yet been called.
     */
    Socket m_socket = null;

    /**
     * protected SapphiresURLConnection( URL u )
     * @param u - the url to open the connection
     *
     * Creates a new connection for the given url
     */
    protected SapphiresURLConnection( URL u )
            throws IOException
    {
        super( u );
    }

    /**
     * public static void setSocketFactory( SocketFactory f )
     *
     * @param f - the SocketFactory to use for creating new Sockets.
     *
     * Sets the socket factory
     */
    public static void setSocketFactory( SocketFactory f )
    {
        s_socketFactory = f;
    }

    /**
     * public void connect()
     *
     * Creates a new connection to the server specified by getURL().
     */
    public void connect()
            throws IOException
    {
        // Only do this once
        if( m_socket == null )
        {
            URL target = getURL();

            if( s_socketFactory == null )
            {
                // The null check is repeated inside initSocketFactory, so a second caller racing
                // here does not replace the factory.
                initSocketFactory();
            }

            // getPort() returns -1 when the URL names no port, and that value is passed to the
            // factory unchanged.
            m_socket = s_socketFactory.createSocket( target.getHost(), target.getPort() );

            // The factory is expected to create SSL sockets.
            ((SSLSocket)m_socket).startHandshake();
        }
    }

    /**
     * Initialises the socket factory from the javax.net.ssl system properties
     * if setSocketFactory was not called.
     */
    protected synchronized void initSocketFactory()
    {
        // Synchronization is on this instance while the factory is static, so two connections can
        // still both initialise it; the last setSocketFactory wins.
        if (null == s_socketFactory)
        {
            Properties props = new Properties();
            // The store file paths come from the standard JSSE property names and are stored under
            // different keys; the other entries keep their suffix as the key.
            setProperty(props, "trustStoreFile", "javax.net.ssl.trustStore");
            setProperty(props, "keyStoreFile", "javax.net.ssl.keyStore");
            setProperty(props, "keyStorePassword");
            setProperty(props, "trustStorePassword");
            setProperty(props, "keyStoreType");
            setProperty(props, "protocolVersion");
            setProperty(props, "keyType");
            setProperty(props, "remoteTrustAlgorithm");
            setProperty(props, "useKeyStorePassAsKeyPass");
            setProperty(props, "enableSessionCreation");

            com.hp.mwlabs.as.services.listeners.JsseSslSocketFactory socFactory = new com.hp.mwlabs.as.services.listeners.JsseSslSocketFactory();
            socFactory.initialize(props);
            setSocketFactory(socFactory);
        }
    }

    private void setProperty(Properties props, String key)
    {
        if (props != null)
        {
            String prop = "javax.net.ssl." + key;
            // Properties that are unset are left out rather than stored as null, since Properties
            // rejects null values.
            if (System.getProperty(prop) != null)
            {
                props.setProperty(key, System.getProperty(prop));
            }
        }
    }

    private void setProperty(Properties props, String key, String tocheck)
    {
        if (props != null && System.getProperty(tocheck) != null && key != null)
        {
            props.setProperty(key, System.getProperty(tocheck));
        }
    }

    /**
    * public InputStream getInputStream()
    */
    public InputStream getInputStream() throws IOException
    {
        // Connects first, so the socket and handshake are ready before a stream is returned;
        // repeat calls reuse the same socket.
        connect();

        return m_socket.getInputStream();

    }

    /**
    * public OutputStream getOutputStream() throws IOException
    */
    public OutputStream getOutputStream() throws IOException
    {
        connect();

        return m_socket.getOutputStream();

    }

    /**
     * public long getLastModified()
     *
     * Returns 0, as the last modified date of the object is unknown
     */
     public long getLastModified()
     {
        return 0; // unknown
    }

    //------------------------------------------------------------------------
    // DEBUGGING
    //-----------------------------------------------------------------------

    /**
    * public String toString()
    */
    public String toString()
    {
        return this.getClass().getName()+"[url="+ this.getURL() +"]";
    }

    /**
     * Returns null until connect() has run.
     */
    public Socket getSocket() {
        return this.m_socket;
    }
}
