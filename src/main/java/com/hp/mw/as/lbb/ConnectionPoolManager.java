package com.hp.mw.as.lbb;

import java.io.IOException;
import java.net.URL;

/**
 * A connection handling mechanism. This interface provides a way for Clients to set connection parameters and acquire
 * connections that will be used to connect to a VM.
 */
public interface ConnectionPoolManager {
    /**
     * Sets idle connection timeout
     * 
     * @param timeout
     *            in seconds.
     */
    public void setIdleTimeout(int timeout);

    /**
     * Returns timeout for idle connections.
     * 
     * @return timeout in seconds.
     */
    public int getIdleTimeout();

    /**
     * Sets timeout for reading data.
     * 
     * @param timeout
     *            in seconds. 0 = no timeout.
     * @return boolean true if the timeout was set
     */
    public boolean setReadTimeout(int timeout);

    /**
     * Max number of pooled connections to cache
     * 
     * @param max
     *            max pool size
     */
    public void setCacheLimit(int max);

    /**
     * Returns the max pooled connections.
     * 
     * @return the max size of the pool.
     */
    public int getCacheLimit();

    /**
     * Get total number of all open connections (Unreleased).
     * 
     * @return currently opened threads
     */
    public int getTotalConnections();

    /**
     * Number of pooled connections in the cache
     * 
     * @return total open threads in the pool.
     */
    public int getCacheSize();

    /**
     * Acquire a connection (gets it from cache or creates if none is available.
     * 
     * @param url
     *            url for proper connection
     * @param vm
     *            VM corresponding to the url
     */
    public Connection acquire(URL url, VM vm) throws IOException;

    /**
     * Releases a connection
     */
    public void release(Connection connection);

    /**
     * Closes connections that had been in the cache
     * 
     * @throws IOException
     *             if there is an error closing a connection
     */
    public void clear() throws IOException;
}
