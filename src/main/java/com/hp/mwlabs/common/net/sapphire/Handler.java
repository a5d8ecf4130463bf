package com.hp.mwlabs.common.net.sapphire;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL stream handler whose connections open a raw socket to the host and
 * port of the URL. Clients must use the SapphireURLConnection.getSocket()
 * method to get a handle to the underlying socket.
 *
 */
public class Handler extends URLStreamHandler {

  public static final String CLASS = Handler.class.getName();
  
  /**
   * Each call returns a new, unconnected connection; the socket is opened only when connect or one
   * of the stream getters is called.
   */
  protected URLConnection openConnection( URL url ) throws IOException {
    return new SapphireURLConnection( url );
  }

  public String toString() {
    return getClass().getName();
  }
}
