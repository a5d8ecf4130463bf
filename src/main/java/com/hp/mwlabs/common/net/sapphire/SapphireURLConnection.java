package com.hp.mwlabs.common.net.sapphire;

import com.hp.mw.common.net.SocketURLConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

/**
 * Extension of URLConnection for communicating with a socket that conforms to the
 * protocol of the associated URL. The client must use the getSocket() method to 
 * get a reference to the socket upon which communication will occur.
 */
public class SapphireURLConnection extends URLConnection implements SocketURLConnection {

  public static final String CLASS = SapphireURLConnection.class.getName();
  Socket m_socket = null;

  protected SapphireURLConnection( URL url ) throws IOException {
    super( url );
  }

  public void connect() throws IOException {
    // The socket is created once, so connect, getInputStream and getOutputStream all share it.
    // Repeated calls reuse it.
    if ( m_socket == null ) {
      URL url = this.getURL();
      // A URL with no explicit port gives -1 here, and Socket rejects that port.
      m_socket = new Socket( url.getHost(), url.getPort() );
    }
  }

  public InputStream getInputStream() throws IOException {
    connect();
    return m_socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    connect();
    return m_socket.getOutputStream();
  }

  /**
   * Always 0, since a raw socket carries no modification time.
   */
  public long getLastModified() {
    return 0;
  }

  public String toString() {
    return getClass().getName() + "[url=" + getURL() + "]";
  }

  /**
   * Returns null until connect or one of the stream getters has run.
   */
  public Socket getSocket() {
    return m_socket;
  }
}
