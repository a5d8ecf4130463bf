package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.lbb.Connection;
import com.hp.mw.as.lbb.ConnectionPoolManager;
import com.hp.mw.as.lbb.VM;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A simple connection cache for Sapphire connections. maintains
 * LinkedLists(0-n) indexed by url string. If there are no outstanding connects
 * they are placed into the cache.
 * 
 * There is a limit on the total number of SapphireConnections that will be
 * cached.
 */
public class SapphireConnectionPoolManager implements ConnectionPoolManager {

    // Maintain a hash table or urls where Values is(url , SaphireConnectionList)
    // corresponds to a cache of connections for that url
    private HashMap m_urlMap = new HashMap();

    private int m_idleTimeout;// Pool idle timeout in milisec

    private int m_readTimeout;// connection timeout for single read call

    private int m_handshakeTimeout;// handshake timeout

    private int m_cacheLimit; // Limit to limit the connection to be cached

    private int m_totalConnections;

    private int m_cacheSize;

    public SapphireConnectionPoolManager() {
        m_urlMap = new HashMap();
        // The pool defaults apply only until SapphireClient's constructor sets the cache limit to
        // 0, which disables pooling.
        m_idleTimeout = 1000 * 30;// 30 secs
        m_cacheLimit = 10;// 10 connection
        m_cacheSize = 0;
        m_totalConnections = 0;
        m_readTimeout = 0;
        m_handshakeTimeout = 0;
    }

    /**
     * Return read timeout value.
     */
    public int getReadTimeout() {
        return m_readTimeout;
    }

    /**
     * Set read timeout value, return true if successful.
     */
    public boolean setReadTimeout(int millis) {
        m_readTimeout = millis;
        return true;
    }

    /**
     * Return handshake timeout value.
     */
    public int getHandshakeTimeout() {
        return m_handshakeTimeout;
    }

    /**
     * Set handshake timeout value.
     */
    public void setHandshakeTimeout(int millis) {
        m_handshakeTimeout = millis;
    }

    public synchronized void setIdleTimeout(int millis) {
        try {
            // The idle timeout changes only after cached connections are cleared. If clear()
            // fails, the map is dropped and the counters are adjusted as if the clear had
            // finished.
            clear();
        } catch (IOException e) {// Exception in clear()
            m_urlMap = new HashMap();
            m_totalConnections -= m_cacheSize;
            m_cacheSize = 0;
        }
        m_idleTimeout = millis;
    }

    public synchronized int getIdleTimeout() {
        return m_idleTimeout;
    }

    /**
     * Limits the number of connections to be cached. If the number of
     * connections are more than limit then its closed. Default limit =10
     */
    public synchronized void setCacheLimit(int limit) {
        try {
            clear();
        } catch (IOException e) {
            m_urlMap = new HashMap();
            m_totalConnections -= m_cacheSize;
            m_cacheSize = 0;
        }
        m_cacheLimit = limit;
    }

    public synchronized int getCacheLimit() {
        return m_cacheLimit;
    }

    public int getTotalConnections() {
        return m_totalConnections;
    }

    public int getCacheSize() {
        return m_cacheSize;
    }

    /**
     * Retrieve a cached connection to the given URL/VM, or create a new one if
     * necessary.
     * 
     */
    public synchronized Connection acquire(URL url, VM vm) throws IOException {
        SapphireConnection conn = null;
        String urlString = url.toString();
        LinkedList connList = (LinkedList) m_urlMap.get(urlString);
        if (connList == null || connList.size() == 0) {
            // A new connection is counted in total connections, not in the cache size. The cache
            // size counts only idle connections in the lists.
            conn = new SapphireConnection(url, vm, this, getReadTimeout(), getHandshakeTimeout());
            m_totalConnections++;
        } else {
            // Connections are reused first in, first out, matching release(), which adds to the
            // end.
            conn = (SapphireConnection) connList.removeFirst();
            m_cacheSize--;
            if (!conn.isAlive()) {
                conn.close(this);
                // The replacement uses fixed read and handshake timeouts of 10000 and 200000 ms
                // instead of the configured values. The total count stays the same because one
                // connection replaces another.
                conn = new SapphireConnection(url, vm, this, 10000, 200000);
            }
        }
        return conn;
    }

    /**
     * return a connection to the cache. Unclear if threads that call
     * "acquire/realease" across threads will lock up
     */
    public synchronized void release(Connection conn) {
        if (conn != null) {
            String urlString = conn.getUrl().toString();
            LinkedList connList = (LinkedList) m_urlMap.get(urlString);
            if (connList == null) {
                connList = new LinkedList();
                m_urlMap.put(urlString, connList);
            }

            // The limit applies to all URLs together, not to each URL.
            if (m_cacheSize < m_cacheLimit) {
                connList.addLast(conn);
                m_cacheSize++;
            } else {
                try {
                    // counted off first: close() closes the socket even when it throws
                    m_totalConnections--;
                    conn.close(this);
                } catch (IOException e) {
                    e.printStackTrace(System.out);
                }
            }
        }
    }

    /**
     * closes all connections.
     */
    public synchronized void clear() throws IOException {
        // The counters are adjusted before any close runs, so an exception partway through the
        // loop leaves them already reduced.
        m_totalConnections -= m_cacheSize;
        m_cacheSize = 0;

        Collection c = m_urlMap.values();
        Iterator i = c.iterator();
        while (i.hasNext()) {
            LinkedList currentConnList = (LinkedList) i.next();
            while (currentConnList.size() > 0) {
                ((SapphireConnection) currentConnList.removeFirst()).close(this);
            }
        }
    }
}
