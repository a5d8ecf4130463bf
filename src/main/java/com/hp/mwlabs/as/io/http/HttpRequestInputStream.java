/*
 * Reads the request line before the header lines. The base readHeaders calls this readHeadersImpl,
 * which splits the first line into method, URI and protocol and then lets the base class read the
 * header lines. The getters return null until then.
 */
package com.hp.mwlabs.as.io.http;

import com.hp.mwlabs.as.io.RequestInputStream;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Reads an HTTP request: the request line ("METHOD URI PROTOCOL"), then the header lines.
 */
public class HttpRequestInputStream extends RequestInputStream {
    private String m_method;
    private String m_uri;
    private String m_protocol;

    protected void readHeadersImpl() throws IOException {
        String requestLine = readLine();
        if (requestLine == null) {
            throw new IOException("No request line");
        }
        StringTokenizer tokens = new StringTokenizer(requestLine, " ");
        // StringTokenizer skips repeated spaces, so "GET  /a HTTP/1.0" still gives three tokens,
        // while a URI holding a space gives four and fails.
        if (tokens.countTokens() != 3) {
            throw new IOException("Invalid request line: " + requestLine);
        }
        m_method = tokens.nextToken();
        m_uri = tokens.nextToken();
        m_protocol = tokens.nextToken();
        super.readHeadersImpl();
    }

    public String getMethod() {
        return m_method;
    }

    public String getURI() {
        return m_uri;
    }

    public String getProtocol() {
        return m_protocol;
    }
}
