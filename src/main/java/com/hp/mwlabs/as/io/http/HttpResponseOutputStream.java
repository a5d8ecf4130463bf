package com.hp.mwlabs.as.io.http;

import com.hp.mwlabs.as.io.ResponseOutputStream;

import java.io.OutputStream;

/**
 * Writes an HTTP response: the status line and the headers before the body, unless they are
 * marked as written.
 */
public class HttpResponseOutputStream extends ResponseOutputStream {
    private String m_protocol;
    private int m_statusCode;
    private String m_reasonPhrase;

    /** Also resets the status line to "HTTP/1.0 200 OK". */
    public void setOutputStream(OutputStream os, int bufferSize) {
        // super clears the headers first; the status is reset so a reused stream does not keep the
        // last response's status.
        super.setOutputStream(os, bufferSize);
        m_protocol = "HTTP/1.0";
        m_statusCode = 200;
        m_reasonPhrase = "OK";
    }

    public void setProtocol(String protocol) {
        m_protocol = protocol;
    }

    public void setStatusCode(int statusCode) {
        m_statusCode = statusCode;
    }

    public void setReasonPhrase(String reasonPhrase) {
        m_reasonPhrase = reasonPhrase;
    }

    protected void writeHeadersImpl(StringBuffer block) {
        // e.g. "HTTP/1.1 404 Not Found\r\n", which writeHeaders puts before the header lines.
        block.append(m_protocol).append(' ').append(m_statusCode).append(' ').append(m_reasonPhrase).append(CRLF);
    }
}
