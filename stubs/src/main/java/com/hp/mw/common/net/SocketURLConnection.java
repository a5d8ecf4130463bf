/*
 * Stand-in for the host's common library (not part of the broker): a URL connection over a socket.
 */
package com.hp.mw.common.net;

import java.net.Socket;

public interface SocketURLConnection {
    /** The connection's socket, or null before it is connected. */
    Socket getSocket();
}
