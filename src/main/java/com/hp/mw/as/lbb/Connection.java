package com.hp.mw.as.lbb;

import com.hp.mw.as.RequestContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * This is used to hold a connection to a VM.
 */
public interface Connection {
    /**
     * Get the url associated with this client connection. The client uses this information to determine which VM to
     * which to send the request.
     * 
     * @return URL
     */
    URL getUrl();

    /**
     * Get associated VM
     * 
     * @return VM
     */
    VM getVM();

    /**
     * Adds a specified header to the HTTP object
     * 
     * @param headerName
     *            The headername
     * @param headerValue
     *            The header value
     */
    void addHeader(String headerName, String headerValue);

    /**
     * Releases a connection
     * 
     * @param connectionPoolManager
     *            the connection threadpoolmanager
     */
    void close(ConnectionPoolManager connectionPoolManager) throws IOException;

    /**
     * Release the connection.
     */
    void release();

    /**
     * Gets the input stream for reading content
     * 
     * @return InputStream
     */
    InputStream getReply();

    /**
     * The <code>sendRequest</code> method sends out that request, so it can be matched up with the corresponding
     * response.
     * 
     * @param request
     *            specifies the <code>RequestContext</code> class that holds information about the outgoing request.
     * @param bufferSize
     *            the buffer size used by the request.
     * @throws java.io.IOException
     *             if a network error occurs attempting to send the request
     * @param contentStream
     *            The data stream to send if any. Length header must be set already and must exactly match what needs to
     *            send
     */
    void sendRequest(RequestContext request, int bufferSize, InputStream contentStream) throws IOException;

    /**
     * Set timeout for reading data.
     * 
     * @param timeout
     *            is the timeout in mills (<=0 infinte). No action if timeout = 0.
     * @return boolean if the timeout was set.
     */
    boolean setTimeout(int timeout);
}
