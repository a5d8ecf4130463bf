/*
 * Reads a request whose headers are "name = value" lines ending at an empty line, followed by an
 * environment block whose byte length comes from the Env-Length header. readHeaders() rebuilds the
 * header set. readEnv() then reads the block and hands it to load(), which splits it into entries,
 * stores prefixed entries and the client certificate in the RequestContext, and adds every named
 * entry as a header. setRequestContext() must be called before load() meets a prefixed or
 * CLIENT_CERT entry, since those write to the context.
 */
package com.hp.mwlabs.as.io.sapphire;

import com.hp.mw.as.RequestContext;
import com.hp.mw.common.util.BASE64;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.io.BasicHeaders;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.StringTokenizer;

public class SapphireRequestInputStream extends HttpRequestInputStream
{
  private static Logger		m_log = LogChannelFactory
						.getChannel("LBB").getLogger();
  
  public static final String	CLASS = 
			      SapphireRequestInputStream.class.getName();
                                                                                 
  // First line header.
  public static final String  REQUEST_FIRST_LINE = "request-first-line";
  
  // Request Context properties protocol.
  public static final String CHARACTER_ENCODING = "ISO-8859-1";
  
  /**
   * Entries with this prefix are copied into the request context, with the prefix removed from the
   * property name.
   */
  public static final String REQUEST_CONTEXT_PROPERTY_NAME_PREFIX = "x-hp-req-";
  
  // Prefix for base 64 encoded request context property.
  public static final String REQUEST_CONTEXT_PROPERTY_BASE64_NAME_PREFIX = 
           new StringBuffer(REQUEST_CONTEXT_PROPERTY_NAME_PREFIX).append("base64-")
               .toString();
  
  // Input stream properties.
  protected RequestContext m_requestContext = null;
  
  public void setRequestContext(RequestContext context)
  {
    m_requestContext = context;
  }
  
  /**
   * Add header from separator string " = ".
   */
  private void addHeader(String msg )
  {
      String separator = " = ";
      int separatorLength = separator.length();
      // Needs the exact three-character " = " separator: "a = b" gives name a and value b, while
      // "a=b" is dropped.
      int pos = msg.indexOf( separator );
      
      if ( pos != -1 )
          addHeader( msg.substring( 0, pos ), msg.substring( pos + separatorLength ) );
  }
  
  /**
   * Clear headers.
   */
  public void clearHeaders()
  {
      getHeaders().clear();
  }
  
  /**
   * Set the first line.
   * 
   * Stores the line under the request-first-line header and also adds it
   * as a header if it has the "name = value" form.
   */
  public void setRequestLine( String msg )
  {
      // The whole line is kept under request-first-line and, if it also has the " = " form, is
      // stored under its own name as well.
      addHeader( REQUEST_FIRST_LINE, msg );
      addHeader( msg );
  }
  
  /**
   * @see com.hp.mwlabs.as.io.RequestInputStream#readHeaders()
   */
  public synchronized void readHeaders() throws IOException
  {
    // Each call starts from an empty header set, so headers from an earlier request are not
    // carried over.
    if (m_headers == null)
    {
      m_headers = new BasicHeaders();
    }
    else
    {
      m_headers.clear();
    }

    readHeadersImpl();

    m_headersRead = true;
  }
  
  /**
   * @see com.hp.mwlabs.as.io.RequestInputStream#readHeadersImpl()
   */
  protected void readHeadersImpl() throws IOException
  {
    String line = readLine();

    // A null line at end of stream ends the loop the same way as the blank line after the headers.
    while (line != null && !line.equals(""))
    {
      addHeader(line);

      line = readLine();
    }
  }
  
  /**
   * Loads the environment entries, handling sapphire-only variables.
   */
  synchronized public boolean load(byte[] requestInput, char entrySeparator, char keySeparator,
                                   boolean translateKey) 
  {
      boolean success = true;
      
      int fieldIndex = 0;
      
      // ISO-8859-1 maps each byte to one char, so any byte sequence converts without loss.
      String sapphireInput = new String(requestInput, Charset.forName(CHARACTER_ENCODING));
      String fieldName;
      String fieldValue;

      // StringTokenizer skips empty tokens, so consecutive separators produce no entries.
      StringTokenizer s = new StringTokenizer(sapphireInput, String.valueOf(entrySeparator));
      while (s.hasMoreTokens())
      {
          String element = s.nextToken();
          
          // Splits at the first key separator, so "a=b=c" gives name "a" and value "b=c".
          fieldIndex = element.indexOf(keySeparator);
          
          fieldName = element.substring(0, fieldIndex);
          fieldValue = element.substring(fieldIndex + 1);
      
          // Entries with an empty name are skipped entirely; the value is never trimmed.
          if (fieldName.length() > 0)
          {
              fieldName = fieldName.trim();
              
              if (translateKey)
              {
                  // With translation on, the name is mapped through the ResourceManager under this
                  // class before the prefix checks, so those checks see the mapped name.
                  fieldName = ResourceManager.getString(CLASS, fieldName, fieldName);
              }

              // Sapphire-specific variables.
              if (fieldName.startsWith(REQUEST_CONTEXT_PROPERTY_NAME_PREFIX))
              {
                  // Base64 encoded request context properties (convenience method).
                  if (fieldName.startsWith(REQUEST_CONTEXT_PROPERTY_BASE64_NAME_PREFIX))
                  {
                      // The base64 prefix begins with the plain prefix, so it is tested inside
                      // this branch. "x-hp-req-base64-user" becomes property "user" holding the
                      // decoded value, while "x-hp-req-user" becomes "user" with the text as is.
                      m_requestContext.setProperty(fieldName.substring(REQUEST_CONTEXT_PROPERTY_BASE64_NAME_PREFIX.length()), BASE64.decode(fieldValue, false));
                  }
                  // Standard encoded request context properties.
                  else
                  {
                      m_requestContext.setProperty(fieldName.substring(REQUEST_CONTEXT_PROPERTY_NAME_PREFIX.length()), fieldValue);
                  }
              }
              // Certificates.
              else if (fieldName.equals("CLIENT_CERT"))
              {
                  byte[] certData = null;
                  m_log.debug("certValue", fieldValue);
                  try
                  {
                      certData = BASE64.decode(fieldValue, true);
                  }
                  catch (IllegalArgumentException e)
                  {
                      // Best effort: retry with the part between the first
                      // line break and the trailing "\n-" marker.
                      int minPos = fieldValue.indexOf('\n');
                      if (minPos != -1)
                      {
                          int maxPos = fieldValue.indexOf("\n-", minPos+1);
                          if (maxPos != -1)
                          {
                              // The cut starts at the first newline itself and stops before "\n-";
                              // this shortened text is also what addHeader receives below.
                              fieldValue = fieldValue.substring(minPos, maxPos);
                              try
                              {
                                  certData = BASE64.decode(fieldValue, true);
                              }
                              catch (IllegalArgumentException e1)
                              {
                                  m_log.warn("invalidCertificateHeader");
                              }
                          }
                      }
                    
                  }
                  // Set even when both decodes fail, in which case the property is null.
                  m_requestContext.setProperty("$CERTIFICATES$", certData);
                  
				/*
				 * Treat the request as secure when this system property is set.
				 */
      				if ( System.getProperty( "com.hp.mwlabs.as.io.sapphire.allowUnsecureConnection" ) != null)
      					m_requestContext.setProperty("$SECURE$", "true"); 
              }
              // Every entry with a name, including prefixed and certificate entries, is also added
              // as a header under its full name.
              addHeader(fieldName, fieldValue);
              
            }
        }   

      // success is never changed, so the result is true on every path that returns.
      return success;
    }

    
    public void readFully( byte[] data ) throws IOException
    {
      int len = data.length;
      
      int cursor = 0;
      int read = 0;
      int nrToRead = len;
      
      while ( nrToRead > 0 )
      {
        // Uses this stream's own read, which may return fewer bytes than asked for; the loop
        // continues from the cursor until the array is full.
        read = read( data, cursor, len - cursor );
        
        if(read <0)
          throw new EOFException("end of stream in the environment");
        cursor += read;
        nrToRead -= read;
      }
    }
         
    /**
     * Loads the sapphire environment variables.
     */
    public void readEnv() throws IOException
    {
        // without an Env-Length header the request has no environment
        byte[] sapphireInput = new byte[0];
        
        // Without this header the environment is empty and load() adds nothing.
        String envLength = getHeader("Env-Length");
        
        if ( envLength != null)
        {
          // A non-numeric value makes parseInt throw NumberFormatException rather than
          // IOException.
          int dataLength = Integer.parseInt(envLength);
          
          if (dataLength < 0)
          {
            throw new IOException("Invalid Env-Length: " + envLength);
          }
          
          // Read entire sapphire input (length is specified in "Env-Length" tag)
          sapphireInput = readEnvData(dataLength);
        }
        
        // Disable translating if HPNOTCGI is specified
        char entrySeparator = 4; // EOT
        char keySeparator = '=';
        // Key translation runs only when no HPNOTCGI header is present; the header's value does
        // not matter.
        boolean translateKey = (getHeader("HPNOTCGI") == null);
      
        // Load the sapphire variables
        load(sapphireInput, entrySeparator, keySeparator, translateKey);       
    }   

    /**
     * Reads the given number of bytes, growing the buffer as data arrives.
     */
    private byte[] readEnvData(int dataLength) throws IOException
    {
        // Reading in blocks of at most 4096 bytes makes memory grow with the bytes that actually
        // arrive, instead of sizing it from the header up front; a length of 10000 reads 4096,
        // 4096 and 1808.
        int blockSize = 4096;
        ByteArrayOutputStream out =
            new ByteArrayOutputStream(Math.min(dataLength, blockSize));
        int remaining = dataLength;
        
        while (remaining > 0)
        {
            byte[] block = new byte[Math.min(remaining, blockSize)];
            readFully(block);
            out.write(block, 0, block.length);
            remaining -= block.length;
        }
        
        return out.toByteArray();
    }
}
