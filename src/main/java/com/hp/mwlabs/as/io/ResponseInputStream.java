/*
 * Parses a response head from the stream of RequestInputStream. It calls fill() first, then reads
 * a status line of protocol, status code and message, then header lines up to the first empty
 * line. getStatusCode() triggers this parsing on first use.
 */
package com.hp.mwlabs.as.io;

import com.hp.mw.common.io.LocalizedIOException;

import java.io.IOException;
import java.util.StringTokenizer;

public class ResponseInputStream extends RequestInputStream
{


  private static final String	CLASS	= ResponseInputStream.class
						.getName();

  private String		m_protocol;
  private int			m_statusCode;
  private String		m_statusMessage;

  public int getStatusCode() throws IOException
  {
    if (!areHeadersRead())
    {
      readHeaders();
    }

    return m_statusCode;
  }

  protected void readHeadersImpl() throws IOException
  {
    fill();

    readStatusLine(readLine());

    String line = readLine();

    while (line.length() > 0)
    {
      readHeaderLine(line);
      line = readLine();
    }

  }

  private void readStatusLine(String statusLine) throws IOException
  {
    try
    {
      // Tokens are split on spaces, so "HTTP/1.1 404 Not Found" gives code 404 and message "Not";
      // later words are ignored.
      StringTokenizer tokenizer = new StringTokenizer(statusLine, " ");

      if (!tokenizer.hasMoreTokens())
      {
	// Missing protocol and status code
	throw new LocalizedIOException(CLASS, 101, statusLine);
      }
      
      m_protocol = tokenizer.nextToken();

      if (!tokenizer.hasMoreTokens())
      {
	// Missing status code
	throw new LocalizedIOException(CLASS, 102, statusLine);
      }
      
      // A non-numeric code is reported with the same key as a missing one.
      m_statusCode = Integer.parseInt(tokenizer.nextToken());

      if (!tokenizer.hasMoreTokens())
      {
	// Missing status message
	throw new LocalizedIOException(CLASS, 103, statusLine);
      }
      
      m_statusMessage = tokenizer.nextToken();
    }
    catch (NumberFormatException ex)
    {
      // Invalid status code
      throw new LocalizedIOException(CLASS, 102, statusLine);
    }
    
    return;
  }

  private void readHeaderLine(String line) throws IOException
  {
    // Splits at the first colon only, so later colons stay in the value. "Content-Type: text/html"
    // gives a value that keeps its leading space.
    int separatorIndex = line.indexOf(':');
    
    if (separatorIndex < 0)
    {
      // Missing colon in header
      throw new LocalizedIOException(CLASS, 100, line);
    }
    
    String name = line.substring(0, separatorIndex);
    String value = line.substring(separatorIndex + 1);
    getHeaders().addHeader(name, value, true);
    
    return;
  }
}
