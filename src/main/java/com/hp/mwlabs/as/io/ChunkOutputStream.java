/*
 * Splits written bytes into fixed-size chunks, each sent with a 4-byte little-endian length, in
 * the format ChunkInputStream reads. A message starts lazily: the first write after construction
 * or close() calls reset(), which sends the chunk size as a header. Full buffers are sent by
 * flush(). close() sends the remaining bytes as a final chunk that is always shorter than the
 * chunk size and possibly empty, which tells the reader the message has ended.
 */
package com.hp.mwlabs.as.io;

import java.io.IOException;
import java.io.OutputStream;

public class ChunkOutputStream extends OutputStream
{
  public static final String	CLASS	= ChunkOutputStream.class
						.getName();

  /**
   * Chunk size in bytes used by the one-argument constructor.
   */
  public static final int	DEFAULT_CHUNK_SIZE	= 8192;

  protected OutputStream	m_outputStream;

  private byte[]		m_buffer;
  private int			m_index;
  private int			m_initialSize;
  private int			m_currentSize;
  private byte[]		m_chunkSizeBytes;
  private boolean		m_closed;
  private boolean		m_disconected;

  public ChunkOutputStream(OutputStream os)
	  throws IllegalArgumentException
  {
    this(os, DEFAULT_CHUNK_SIZE);
  }

  public ChunkOutputStream(OutputStream os, int chunckSize)
	  throws IllegalArgumentException
  {
    if (chunckSize < 1)
    {
      throw new IllegalArgumentException("chunck size error");
    }

    m_outputStream = os;
    m_buffer = new byte[chunckSize];
    m_index = 0;
    m_initialSize = chunckSize;
    m_currentSize = 0;
    m_chunkSizeBytes = new byte[4];
    // Starts closed so that no header is written until the first write.
    m_closed = true;
    m_disconected = false;
  }

  protected void intToBytes(int v, byte data[], int offset)
  {
    data[offset] = (byte) (v & 0xff);
    data[offset + 1] = (byte) ((v >> 8) & 0xff);
    data[offset + 2] = (byte) ((v >> 16) & 0xff);
    data[offset + 3] = (byte) ((v >> 24) & 0xff);
  }

  /**
   * Acts only when closed, so a call in the middle of a message writes nothing; the header is
   * flushed to the underlying stream at once.
   */
  public synchronized void reset(int chunckSize) throws IOException
  {
    if (m_closed)
    {
      //
      // Write chunk size
      //
      int oldSize = m_initialSize;
      m_initialSize = chunckSize;

      intToBytes(m_initialSize, m_chunkSizeBytes, 0);
      m_outputStream.write(m_chunkSizeBytes);
      m_outputStream.flush();

      // As in the reader, the buffer only grows; a smaller size keeps the bigger array while
      // m_initialSize bounds how much of it is used.
      if (oldSize < m_initialSize)
      {
	m_buffer = new byte[m_initialSize];
      }
      
      m_currentSize = 0;
      m_index = 0;
      m_closed = false;
    }

  }

  public synchronized void reset() throws IOException
  {
    reset(m_initialSize);
  }

  public synchronized void flush() throws IOException
  {
    // Partial chunks are not sent here, since a short chunk would tell the reader the message
    // ended; on a partly filled buffer this does nothing.
    if (m_currentSize == m_initialSize)
    {
      intToBytes(m_currentSize, m_chunkSizeBytes, 0);
      m_outputStream.write(m_chunkSizeBytes);
      m_outputStream.write(m_buffer, 0, m_currentSize);
      m_outputStream.flush();
      
      m_currentSize = 0;
    }
    
    return;
  }
  
  public synchronized void write(int b) throws IOException
  {
    if (m_closed)
    {
      reset();
    }

    // A buffer filled by an earlier write(int) is sent only now, when another byte needs room.
    if (m_currentSize == m_initialSize)
    {
      flush();
    }

    m_buffer[m_currentSize] = (byte) b;
    m_currentSize++;
  }

  public synchronized void write(byte b[], int off, int len) throws IOException
  {
    if (m_closed)
    {
      reset();
    }
    
    // Example with chunk size 4, an empty buffer and len 10: copies 4 and flushes, copies 4 and
    // flushes, then copies 2 and leaves them buffered for the next write or close().
    do
    {
      //
      // Fill current chunk
      //
      int remaining = m_initialSize - m_currentSize;
      int count = (remaining > len ? len : remaining);
      System.arraycopy(b, off, m_buffer, m_currentSize, count);
      m_currentSize += count;
      off += count;
      len -= count;
      
      //
      // Flush and switch to next chunk
      //
      if (m_currentSize == m_initialSize)
      {
	flush();
      }
    }
    while (len > 0);
    
    return;
  }

  public synchronized void write(byte b[]) throws IOException
  {
    write(b, 0, b.length);
  }

  public synchronized void close() throws IOException
  {
    // After disconnect() the underlying stream is closed, so no terminal chunk is written.
    if (!m_closed && !m_disconected)
    {
      //
      // Write current chunk
      //
      flush();
      
      //
      // Write terminal chunk
      //
      intToBytes(m_currentSize, m_chunkSizeBytes, 0);
      // Because flush() has just sent any full buffer, the length written here is below the chunk
      // size; 8 bytes at size 4 end with a zero-length chunk.
      m_outputStream.write(m_chunkSizeBytes);
      m_outputStream.write(m_buffer, 0, m_currentSize);
      m_outputStream.flush();
      m_currentSize = 0;
      m_closed = true;
    }
  }

  public synchronized void disconnect() throws IOException
  {
    // Marks the stream so that a later close() writes nothing to the closed stream.
    m_disconected = true;
    m_outputStream.close();
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append(getClass().getName());
    result.append("[");
    result.append("OutputStream=");
    result.append(m_outputStream);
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
