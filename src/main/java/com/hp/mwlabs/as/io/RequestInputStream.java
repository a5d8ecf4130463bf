package com.hp.mwlabs.as.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * A buffered input stream that reads a header block, then hands out the bytes after it. The
 * header block is "name: value" lines ending with an empty line; subclasses read other forms in
 * readHeadersImpl.
 */
public class RequestInputStream extends InputStream {
    protected BasicHeaders m_headers;
    protected boolean m_headersRead;

    private InputStream m_inputStream;
    private byte[] m_buffer;
    private int m_position;
    private int m_count;

    /** Reads from <code>is</code> through a buffer of <code>bufferSize</code> bytes. */
    public void setInputStream(InputStream is, int bufferSize) {
        m_inputStream = is;
        m_buffer = new byte[bufferSize];
        m_position = 0;
        m_count = 0;
        // Headers of an earlier source are dropped with its unread bytes, so one instance can be
        // reused.
        m_headers = null;
        m_headersRead = false;
    }

    /**
     * Makes sure the buffer holds unread bytes, reading from the source when it is empty.
     * @return the number of buffered bytes, or -1 at the end of the source.
     */
    protected int fill() throws IOException {
        if (m_position < m_count) {
            return m_count - m_position;
        }
        m_position = 0;
        m_count = m_inputStream.read(m_buffer);
        if (m_count < 0) {
            // Left at zero, not -1, so available() never counts a negative number of buffered
            // bytes.
            m_count = 0;
            return -1;
        }
        return m_count;
    }

    /**
     * Reads one line of ISO-8859-1 text; the line feed and a carriage return before it are
     * dropped.
     * @return the line, or null at the end of the source before any byte.
     */
    public String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c = read();
        // An empty line gives "" instead, telling the end of a header block from the end of the
        // source.
        if (c < 0) {
            return null;
        }
        while (c >= 0 && c != '\n') {
            line.append((char) c);
            c = read();
        }
        int length = line.length();
        // Only a carriage return last in the line is dropped; one elsewhere stays.
        if (length > 0 && line.charAt(length - 1) == '\r') {
            line.setLength(length - 1);
        }
        return line.toString();
    }

    public synchronized void readHeaders() throws IOException {
        if (m_headers == null) {
            m_headers = new BasicHeaders();
        } else {
            m_headers.clear();
        }
        readHeadersImpl();
        // Left false when readHeadersImpl throws.
        m_headersRead = true;
    }

    /** Reads "name: value" lines up to an empty line or the end of the source. */
    protected void readHeadersImpl() throws IOException {
        String line = readLine();
        while (line != null && line.length() > 0) {
            int colon = line.indexOf(':');
            // A line without a colon, or starting with one, is skipped; the value keeps later
            // colons, e.g. "Host: a:80" gives "Host" and "a:80".
            if (colon > 0) {
                getHeaders().addHeader(line.substring(0, colon), line.substring(colon + 1), true);
            }
            line = readLine();
        }
    }

    public boolean areHeadersRead() {
        return m_headersRead;
    }

    public BasicHeaders getHeaders() {
        if (m_headers == null) {
            m_headers = new BasicHeaders();
        }
        return m_headers;
    }

    public String getHeader(String name) {
        return getHeaders().getHeader(name);
    }

    public Enumeration getHeaders(String name) {
        return getHeaders().getHeaders(name);
    }

    public Enumeration getHeaderNames() {
        return getHeaders().getHeaderNames();
    }

    public void addHeader(String name, String value) {
        getHeaders().addHeader(name, value);
    }

    public int read() throws IOException {
        if (fill() < 0) {
            return -1;
        }
        // Masking maps byte 0xFF to 255, so -1 only ever means the end of the source.
        return m_buffer[m_position++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int available = fill();
        if (available < 0) {
            return -1;
        }
        // Never reads past what is buffered; a short count does not mean the end.
        int count = Math.min(available, len);
        System.arraycopy(m_buffer, m_position, b, off, count);
        m_position += count;
        return count;
    }

    public int available() throws IOException {
        return (m_count - m_position) + (m_inputStream == null ? 0 : m_inputStream.available());
    }

    public void close() throws IOException {
        if (m_inputStream != null) {
            m_inputStream.close();
        }
    }
}
