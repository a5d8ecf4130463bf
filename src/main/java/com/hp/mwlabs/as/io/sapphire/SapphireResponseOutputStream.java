/*
 * Sends fixed text replies through the inherited write(String, boolean). sendProtocol() writes
 * "Sapphire_Protocol=Sapphire4.0" plus two newlines and flushes the underlying stream.
 * sendPingReply() writes "Hello" plus three newlines without an explicit flush.
 */
package com.hp.mwlabs.as.io.sapphire;

import com.hp.mwlabs.as.io.http.HttpResponseOutputStream;

import java.io.IOException;

public class SapphireResponseOutputStream extends HttpResponseOutputStream
{
  
  public static final String CLASS = SapphireResponseOutputStream.class.getName();
  
  public static char NEWLINE = '\n';
  public static char EQUALS = '=';
  /**
   * Appended to the reply texts in REPLY_PING and REPLY_SHUTDOWN.
   */
  public static String TERMINATOR = "\n\n\n";
  
  public static String SAPPHIRE_PROTOCOL_VALUE_40 = "Sapphire4.0";
  public static String SAPPHIRE_PROTOCOL_NAME = "Sapphire_Protocol";
  
  public static String SAPPHIRE_PROTOCOL_MESSAGE =
    new StringBuffer(SAPPHIRE_PROTOCOL_NAME)
    .append(EQUALS).append(SAPPHIRE_PROTOCOL_VALUE_40)
    .append(NEWLINE)
    .append(NEWLINE).toString();
  
  public static String REPLY_PING =
  	new StringBuffer("Hello").append(TERMINATOR).toString();
  
  public static String REPLY_SHUTDOWN =
  	new StringBuffer("Goodbye").append(TERMINATOR).toString();
  		
  public void sendProtocol() throws
  	IOException
  {
  	write(SAPPHIRE_PROTOCOL_MESSAGE, false);
  	
  	getOutputStream().flush();
  }
  
  public void sendPingReply() throws
  	IOException
  {
  	write(REPLY_PING, false);
  }
    
}
