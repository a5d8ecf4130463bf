/*
 * Reads a length-prefixed chunked byte stream in the format that ChunkOutputStream writes. Each
 * message starts with a 4-byte little-endian header giving the full chunk size. Chunks follow,
 * each with its own 4-byte length, and a chunk shorter than the header size ends the message.
 * reset() consumes the header, fill() loads one chunk into a buffer that the read methods drain,
 * and close() skips unread chunks so the next reset() lands on the next header.
 */
package com.hp.mwlabs.as.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ChunkInputStream extends InputStream
{

  public static final String	CLASS	= ChunkInputStream.class
						.getName();

  protected InputStream		m_inputStream;
  private byte[]		m_buffer;
  private int			m_index;
  private int			m_initialSize;
  private int			m_currentSize;
  private byte[]		m_chunkSizeBytes;
  private boolean		m_closed;
  private boolean		m_disconnected;
  private boolean		m_end;

  public ChunkInputStream(InputStream is) throws IOException
  {
    m_inputStream = is;
    m_buffer = null;
    m_chunkSizeBytes = new byte[4];
    m_index = 0;
    m_initialSize = 0;
    // -1 means no chunk has been loaded yet, which makes the first read call fill().
    m_currentSize = -1;
    // Starting closed makes the reset() call below read the first header at once, so construction
    // blocks until four bytes arrive.
    m_closed = true;
    m_end = false;
    m_disconnected = false;
    reset();
  }

  protected int bytesToInt(byte data[], int offset)
  {
    // Little-endian: the bytes 00 20 00 00 give 0x2000, that is 8192.
    return 0 + (data[offset] & 0xff)
	    + ((data[offset + 1] & 0xff) << 8)
	    + ((data[offset + 2] & 0xff) << 16)
	    + ((data[offset + 3] & 0xff) << 24);

  }

  protected void readFully(byte[] data, int offset, int len)
	  throws IOException
  {
    int nrToRead = len;
    int cursor = 0;
    int nrRead;

    // The underlying read may return fewer bytes than asked for, so this loops until len bytes are
    // stored from offset onward.
    while (nrToRead > 0)
    {
      nrRead = m_inputStream.read(data, offset + cursor, nrToRead);

      if (nrRead < 0)
      {
	throw new EOFException("end of stream in a chunk");
      }
      else
      {
	nrToRead -= nrRead;
	cursor += nrRead;
      }

    }

    return;
  }

  public synchronized void reset() throws IOException
  {
    if (m_closed)
    {
      readFully(m_chunkSizeBytes, 0, 4);
      
      int oldSize = m_initialSize;
      m_initialSize = bytesToInt(m_chunkSizeBytes, 0);
      
      // The buffer only grows; a smaller header keeps the larger array, and fill() never reads
      // more than m_initialSize bytes into it.
      if (oldSize < m_initialSize)
      {
	m_buffer = new byte[m_initialSize];
      }
      
      m_currentSize = -1;
      m_index = 0;
      m_closed = false;
      m_end = false;
    }
  }

  private void fill() throws IOException
  {
    if (!m_end)
    {
      readFully(m_chunkSizeBytes, 0, 4);
      m_currentSize = bytesToInt(m_chunkSizeBytes, 0);

      // A chunk length above the header size is rejected before it is read into a buffer sized to
      // that header.
      if (m_currentSize > m_initialSize)
      {
	throw new IOException("chunck size error");
      }

      readFully(m_buffer, 0, m_currentSize);
      m_index = 0;

      // With header size 4, chunk lengths 4, 4, 2 end the message at the third chunk. A total that
      // is an exact multiple ends with a zero-length chunk, which loads nothing and makes read
      // return -1.
      if (m_currentSize < m_initialSize)
      {
	m_end = true;
      }

    }
    
    return;
  }

  public synchronized int read() throws IOException
  {
    int result = -1;

    // Once m_end is set, fill() does nothing, so a drained buffer stays drained and -1 is
    // returned.
    if (m_index == m_currentSize || m_currentSize < 0)
    {
      fill();
    }

    if (m_index < m_currentSize)
    {
      result = m_buffer[m_index] & 0xff;
      m_index++;
    }

    return result;
  }

  public synchronized int read(byte b[], int off, int len) throws IOException
  {
    int result = -1;

    if (m_index == m_currentSize || m_currentSize < 0)
    {
      fill();
    }

    int remaining = m_currentSize - m_index;

    if (remaining > 0)
    {
      // Returns at most the bytes left in the current chunk and never spans two chunks in one
      // call.
      result = Math.min(remaining, len);
      System.arraycopy(m_buffer, m_index, b, off, result);
      m_index += result;
    }

    return result;
  }

  public synchronized int read(byte b[]) throws IOException
  {
    return read(b, 0, b.length);
  }

  public synchronized int available() throws IOException
  {
    return (m_currentSize < 0 ? 0 : m_currentSize - m_index);
  }

  public synchronized void close() throws IOException
  {
    // After disconnect() the source is closed, so draining is skipped. If nothing has been read
    // yet (size still -1), close leaves the stream open and unchanged.
    if (!m_closed && !m_disconnected && m_currentSize >= 0)
    {
      while (!m_end)
      {
	fill();
      }

      // Putting the index at the chunk end keeps available() at 0 until reset() reads the next
      // header.
      m_index = m_currentSize;
      m_closed = true;
    }

  }

  public synchronized void disconnect() throws IOException
  {
    m_disconnected = true;
    m_inputStream.close();
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append(getClass().getName());
    result.append("[");
    result.append("InputStream=");
    result.append(m_inputStream);
    result.append(", ");
    result.append("initialChunkSize=");
    result.append(m_initialSize);
    result.append(", ");
    result.append("currentChunkSize=");
    result.append(m_currentSize);
    result.append("]");

    return result.toString();
  }
}
