package com.hp.mwlabs.as.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * A buffered output stream that writes a header block before the first body byte, unless the
 * headers are marked as written.
 */
public class ResponseOutputStream extends OutputStream {
    protected static final String CRLF = "\r\n";

    /**
     * One list serves every stream set on this object; setOutputStream clears it.
     */
    protected BasicHeaders m_headers = new BasicHeaders();
    protected boolean m_headersWritten;

    private OutputStream m_outputStream;
    private OutputStream m_bufferedStream;

    /** Writes to <code>os</code> through a buffer of <code>bufferSize</code> bytes. */
    public void setOutputStream(OutputStream os, int bufferSize) {
        m_outputStream = os;
        m_bufferedStream = new BufferedOutputStream(os, bufferSize);
        m_headers.clear();
        m_headersWritten = false;
    }

    /** The buffered stream the body goes to. */
    public OutputStream getOutputStream() {
        return m_bufferedStream;
    }

    public void addHeader(String name, String value) {
        m_headers.addHeader(name, value);
    }

    public void setHeadersWritten(boolean written) {
        m_headersWritten = written;
    }

    /** Writes the header block once, if it is not marked as written. */
    protected void writeHeaders() throws IOException {
        if (!m_headersWritten) {
            // Marked before anything is written, so a failing write below leaves the block counted
            // as written and it is not tried again.
            m_headersWritten = true;
            StringBuffer block = new StringBuffer();
            writeHeadersImpl(block);
            // each entry once, in order: the n-th entry of a name gets that name's n-th value
            Map values = new HashMap();
            Enumeration names = m_headers.getHeaderNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                // Keyed by lower case because getHeaders ignores case: names [Set-Cookie, X,
                // set-cookie] with values [a, x, b] give "Set-Cookie: a", "X: x", "set-cookie: b".
                Enumeration nameValues = (Enumeration) values.get(name.toLowerCase());
                if (nameValues == null) {
                    nameValues = m_headers.getHeaders(name);
                    values.put(name.toLowerCase(), nameValues);
                }
                block.append(name).append(": ").append(nameValues.nextElement()).append(CRLF);
            }
            block.append(CRLF);
            m_bufferedStream.write(block.toString().getBytes("ISO-8859-1"));
        }
    }

    /** Appends what comes before the header lines; nothing here. */
    protected void writeHeadersImpl(StringBuffer block) {
    }

    /** Writes the text after the header block. */
    public void write(String text) throws IOException {
        write(text, true);
    }

    /** Writes the text as ISO-8859-1 bytes, after the header block if <code>withHeaders</code>. */
    public void write(String text, boolean withHeaders) throws IOException {
        if (withHeaders) {
            writeHeaders();
        }
        // Characters outside ISO-8859-1 are written as '?'.
        m_bufferedStream.write(text.getBytes("ISO-8859-1"));
    }

    public void write(int b) throws IOException {
        writeHeaders();
        m_bufferedStream.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        writeHeaders();
        m_bufferedStream.write(b, off, len);
    }

    public void flush() throws IOException {
        // So a response with no body still gets its header block.
        writeHeaders();
        m_bufferedStream.flush();
    }

    /** Writes the headers if still due, flushes and closes the underlying stream. */
    public void close() throws IOException {
        flush();
        // The buffer was flushed just above, so closing the underlying stream loses no bytes.
        m_outputStream.close();
    }
}
