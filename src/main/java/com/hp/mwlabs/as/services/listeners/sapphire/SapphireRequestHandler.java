/*
 * Serves one accepted socket that speaks the Sapphire/JLBB protocol. executeImpl writes the
 * protocol greeting, attaches the buffered request reader to the socket and reads the first line.
 * A first line starting with "JLBB" switches to a loop that serves one request after another over
 * a chunked output stream until the peer closes or an I/O error occurs; any other first line is
 * served as a single request. Each request goes through processLBBRequest, which answers PING
 * directly, reads the environment for an Env-Length request, and otherwise copies CGI-style
 * headers into the shared request and response contexts before handing them to the container. The
 * streams, contexts and socket are instance state shared by these methods, and the streams are
 * closed when executeImpl finishes.
 */
package com.hp.mwlabs.as.services.listeners.sapphire;

import com.hp.mw.as.ContainerException;
import com.hp.mw.as.MapperException;
import com.hp.mw.as.ProtocolMapper;
import com.hp.mw.as.services.listeners.AbstractRequestHandler;
import com.hp.mw.as.services.listeners.BaseRequestHandler;
import com.hp.mw.common.util.ExecutionContext;
import com.hp.mw.common.util.ExecutionException;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mwlabs.as.io.ChunkOutputStream;
import com.hp.mwlabs.as.io.RequestInputStream;
import com.hp.mwlabs.as.io.ResponseOutputStream;
import com.hp.mwlabs.as.io.sapphire.SapphireRequestInputStream;
import com.hp.mwlabs.as.io.sapphire.SapphireResponseOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

////////////////////////////////////////////////////////////////////////
//
// public class SapphireRequestHandler
//
// The request handler implements the use of the JLBB protocol over the
// Sapphire requester interface.  Not all of the details defined in the
// HTTP/1.0 protocol are implemented.
//
////////////////////////////////////////////////////////////////////////
public class SapphireRequestHandler
extends BaseRequestHandler
{
////////////////////////////////////////////////////////////////////////

	public static String DEFAULT_PORT = "20000";

//////////////////////////////////////////////////

	public static final String CLASS = SapphireRequestHandler.class.getName();

//////////////////////////////////////////////////

	public static String TERMINATOR = "\n\n\n";
	/**
	 * processLBBRequest compares this with equals against the whole first line, so a PING line
	 * with any extra characters is not treated as a ping.
	 */
	public static String REQUEST_PING = "PING";
	public static String REQUEST_SHUTDOWN = "SHUTDOWN";

	public static String REQUEST_ACTIVATOR = "Env-Length = ";
	public static String REQUEST_CONFIG = "Config-Length = ";
	public static String REQUEST_COMMAND = "Cmd-Length = ";
	public static final String REQUEST_SET_PM_MSG_STATE = "SetMsgState";
	/**
	 * "OK" followed by the three-newline TERMINATOR.
	 */
	public static String REPLY_CONFIG = (new StringBuffer()).append("OK").append(TERMINATOR).toString();
	/**
	 * "OK" followed by a NUL character.
	 */
	public static String REPLY_OK = "OK\0";
	public static String REPLY_FAILED = "FAILED";
	public static String POST_HEADER = "Post-Length = ";
	public static char SEMI_COLON = ';';
	public static char COMMA = ',';
	public static char EQUALS= '=';
	public static char SPACE= ' ';
	public static char NEWLINE= '\n';
	public static String STRING_NEWLINE= "\n";
	public static String CONTENT_TYPE_HTML = "Content-type: text/html\n\n";
	public static String SENDCONFIG_MESSAGE = "Send_Java_Config=1" + STRING_NEWLINE;

	static {
		// get value of the port property to override the default 
		if (System.getProperty("com.hp.cmdline.port") != null)
			DEFAULT_PORT = System.getProperty("com.hp.cmdline.port");
	}

///////////////////////////////////////////////////
//
// Abstract Method Implementations
//
///////////////////////////////////////////////////

	public void executeImpl(ExecutionContext context)
	throws ExecutionException
	{
		try {
			OutputStream os = m_socket.getOutputStream();

			// The greeting is written and flushed before anything is read, so the client receives
			// it before it sends its first line.
			os.write(SapphireResponseOutputStream.SAPPHIRE_PROTOCOL_MESSAGE.getBytes());
			os.flush();

			m_inputStream.setInputStream(m_socket.getInputStream(), 8192);
			m_inputStream.setRequestContext(m_requestContext);

			// The first line decides whether this connection is persistent or single-request. A
			// null line means the peer closed at once, and the resulting EOFException goes to the
			// IOException handler below.
			String option = m_inputStream.readLine();
			if (option == null)
				throw new EOFException("connection closed before the first line");
			if(option.startsWith("JLBB")){
				//Execute a persistent connection
				//
				//Read the timeout the client is asking for

				int idx = 0;
				try{
					// Takes the text after the first ':' as milliseconds, so "JLBB:5000" gives
					// 5000. Without a colon, indexOf returns -1 and substring(0) is the whole
					// line, which fails to parse and leaves idx at 0.
					idx = Integer.parseInt(option.substring(option.indexOf(":")+1));
				}catch(NumberFormatException ex){}


				// The timeout can only be lowered. With a socket timeout of 30000 and "JLBB:5000"
				// it becomes 5000. A current timeout of 0 (infinite) is never changed, because no
				// positive idx is below 0.
				if ((idx > 0)&&idx < m_socket.getSoTimeout()) {
					//The client is tweaking the socket timeout.  Set this down,
					//NOT up though, to the user configured timeout.
					m_socket.setSoTimeout(idx);
				}
				// Logs message 201 with the timeout that is now in effect.
				m_channel.log(LogConstants.LOG_LEVEL_INFO,CLASS,201,new Integer(m_socket.getSoTimeout()));


				// The chunk stream wraps the raw socket stream for the whole connection; each
				// request gets its own response stream layered on top of it.
				m_chunkOutputStream = new ChunkOutputStream(os);

				handlePersistentConnection(context);
			}
			else{
				//Execute a single connect/request/response
				//
				m_outputStream = new SapphireResponseOutputStream();

				m_outputStream.setOutputStream(os,  8192);

				// The first line was already consumed, so the headers are read next and the saved
				// first line is then stored as the request line.
				m_inputStream.readHeaders();

				m_inputStream.setRequestLine(option);

				processLBBRequest(context);
			}

		}catch(IOException e) {
			// Both modes end up here on an IOException, logged as message 103. The cleanup below
			// runs after normal completion or after this handler.
			m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS,
				      103);
			m_channel.log(LogConstants.LOG_LEVEL_WARNING, e);
		}

		try {
			// Each stream is checked for null because only JLBB mode creates the chunk stream, and
			// the response stream is null if the greeting or the first read failed.
			if (m_chunkOutputStream!=null)
				m_chunkOutputStream.disconnect();
			if (m_outputStream!=null)
				m_outputStream.close();
		}catch(IOException e) {
			m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS,
				      106);
			m_channel.log(LogConstants.LOG_LEVEL_WARNING, e);
		}

		try {
			// Closed in its own try, so a failure while closing the output streams does not stop
			// the input stream from being closed.
			m_inputStream.close();
		}catch(IOException e) {
			m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS,
				      105);
			m_channel.log(LogConstants.LOG_LEVEL_WARNING, e);
		}
	}

	/**
	 * Keeps the socket registered in a keep-alive list shared through the handler pool. It loops
	 * over requests until the input ends or an IOException occurs, then unregisters the socket and
	 * disconnects the chunk stream.
	 */
	private void handlePersistentConnection (ExecutionContext context){
		Vector socketList;

		// The pool is locked so that concurrent handlers create and store only one shared list.
		// Vector's own synchronized methods cover the add and remove calls made afterwards.
		synchronized (m_requestHandlerPool) {
			socketList = (Vector)m_requestHandlerPool.getProperty("$KEEP_ALIVE_SOCKET_LIST$");
			if (socketList==null){
				socketList = new Vector();
				m_requestHandlerPool.setProperty("$KEEP_ALIVE_SOCKET_LIST$",socketList);
			}
		}
		m_active = true;

                int idx =-1;
		String line;

		socketList.add(m_socket);
		while(m_active) {
                        try {
				// The chunk stream is reset and a fresh response stream is created for each
				// request, so no output state carries over from the previous response.
				m_chunkOutputStream.reset();

                                m_outputStream = new SapphireResponseOutputStream();

				m_outputStream.setOutputStream(m_chunkOutputStream,  8192);

				//discard all data up to the request line
                                do{
                                        // Skips lines until one contains "Env-Length". A null line
                                        // means the peer closed the connection, which ends both
                                        // this loop and the outer one.
                                        line = m_inputStream.readLine();
					if (line!=null)
						idx = line.indexOf("Env-Length");
					else
						m_active = false;
                                }while(m_active && idx < 0);

				if (m_active){
					// Drops anything before the marker, so "xx Env-Length = 42" becomes
					// "Env-Length = 42".
					String requestLine = line.substring(idx);

					m_inputStream.readHeaders();

					m_inputStream.setRequestLine(requestLine);
					processLBBRequest(context);
					// Closing the response stream finishes this response while the chunk stream
					// stays open for the next request. The contexts are cleared so that properties
					// do not leak into the next request.
					m_outputStream.close();
					m_requestContext.clear();
					m_responseContext.clear();
				}
                        } catch(IOException e) {
				// An IOException ends the connection and is logged at debug level only.
				m_channel.log(LogConstants.LOG_LEVEL_DEBUG, e);
				m_active = false;
			}
		}
		socketList.remove(m_socket);
		try {
			m_chunkOutputStream.disconnect();
		}
		catch (Throwable t) {
			m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 105);
			m_channel.log(LogConstants.LOG_LEVEL_DEBUG, t);
		}
		finally {
			// Message 202 is logged whether or not the disconnect succeeded.
			m_channel.log(LogConstants.LOG_LEVEL_INFO,CLASS,202);
		}
		return;
	}

//////////////////////////////////////////////////

	// processLBBRequest
	// Perform the execution of the LBB request.
	//
	// This method checks the first line of the request: an Env-Length
	// line makes the environment be read from the stream, a PING line
	// is answered directly. Otherwise the request described by the
	// headers is handed to the container.
	//
	// @param context Execution context of this request; without
	//	  one the request fails with status 500.
	private void processLBBRequest(ExecutionContext context)
	{
		// process=false skips all container handling; setActive marks a request that was answered
		// as a ping.
		boolean process = true;
		boolean setActive = false;
		String requestLine = "";
		String method;
		String uri;
		String protocol;

		// extract information from the headers, but 
		// it isn't finalized yet.

		try {
			requestLine = m_inputStream.getHeader("request-first-line");
			if (requestLine != null){
				if (requestLine.startsWith("Env-Length"))
				{
					// The environment is read from the stream and the response is preset to 200
					// OK; processing then continues, so the container still sees this request.
					m_inputStream.readEnv();

					m_outputStream.setProtocol("HTTP/1.0");
					m_outputStream.setStatusCode(200);
					m_outputStream.setReasonPhrase("OK");
				}
				else if (requestLine.equals(REQUEST_PING))
				{
					// The ping reply is sent here and the container is skipped.
					m_outputStream.setHeadersWritten(true);
					m_outputStream.sendPingReply();
					process = false;
					setActive = true;
				}
			}
		} catch (IOException e) {
			m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 104);
			m_channel.log(LogConstants.LOG_LEVEL_DEBUG, e);
			// After a read failure nothing more is done, and the response is left as it is.
			process = false;
		}
		if (process)
		{
			protocol = m_inputStream.getHeader("SERVER_PROTOCOL");

			m_outputStream.setProtocol(protocol);

			String queryString = "";

			try {
				// The query string gets a leading "?": PATH_INFO "/app" with Query-String "a=1"
				// gives the URI "/app?a=1". With neither header the URI is empty and becomes "/"
				// further down.
				String tmpString = m_inputStream.getHeader("Query-String");

				if(tmpString != null)
					queryString = "?" + tmpString;
			} catch (NoSuchElementException ex) {
				queryString = "";
			}


			String pathInfo = m_inputStream.getHeader("PATH_INFO");
			uri = (pathInfo == null ? "" : pathInfo) + queryString;

			method = m_inputStream.getHeader("REQUEST_METHOD");

			String serverPort = m_inputStream.getHeader("SERVER_PORT");
			String serverName = m_inputStream.getHeader("SERVER_NAME");

			String remoteHost = m_inputStream.getHeader("REMOTE_HOST");
			String remoteAddr = m_inputStream.getHeader("REMOTE_ADDR");

			if (serverName != null)
			{
				// Strips a port suffix, so "host:8080" becomes "host".
				int index = serverName.indexOf(':');
				if (index != -1)
					serverName = serverName.substring(0, index);
			}

			// if there is nothing in the URI, then make it '/'
			if (uri == null || uri.length() == 0)
				uri = "/";

			if (context != null) {
				if (m_container != null) {

					// The request and response contexts each hold the other, so the container can
					// reach both from either one.
					m_requestContext.setProperty("$RESPONSE_CONTEXT$", m_responseContext);

					m_requestContext.setProperty("$SOCKET$", m_socket);

					m_requestContext.setProperty("$METHOD$", method);
					m_requestContext.setProperty("$URI$", uri);

					if (serverPort != null)
					{
						try {
							// A non-numeric port is ignored, and $SERVER_PORT$ is then simply not
							// set.
							int sP = Integer.parseInt(serverPort);
							m_requestContext.setProperty("$SERVER_PORT$", 
												new Integer(sP));
						} catch (NumberFormatException e) {
						}
					}
					if (serverName != null)
						m_requestContext.setProperty("$SERVER_NAME$", serverName);

					if (remoteHost != null)
						m_requestContext.setProperty("$REMOTE_HOST$", remoteHost);

					if (remoteAddr != null)
						m_requestContext.setProperty("$REMOTE_ADDR$", remoteAddr);

					m_requestContext.setProperty("$PROTOCOL$", protocol);
					m_requestContext.setProperty("$SCHEME$", "http");
					m_requestContext.setProperty("$REQUEST_INPUT_STREAM$", m_inputStream);

					m_responseContext.setProperty("$REQUEST_CONTEXT$", m_requestContext);
					m_responseContext.setProperty("$SOCKET$", m_socket);
					m_responseContext.setProperty("$PROTOCOL$", protocol);
					m_responseContext.setProperty("$RESPONSE_OUTPUT_STREAM$", m_outputStream);
				  
					// An SSL socket always marks the request secure. On a plain socket $SECURE$ is
					// set only when an HTTPS header is present and the allowUnsecureConnection
					// system property is set to any value.
					if (m_socket instanceof SSLSocket ){
						m_requestContext.setProperty("$SECURE_SAPPHIRE$","true");
						m_requestContext.setProperty("$LBBPROTOCOL$","sapphires");
						m_requestContext.setProperty("$SECURE$","true");		
					}
					else{
						m_requestContext.setProperty("$SECURE_SAPPHIRE$","false");
						m_requestContext.setProperty("$LBBPROTOCOL$","sapphire");

						if (m_inputStream.getHeader("HTTPS") != null && 
							    System.getProperty("com.hp.mwlabs.as.io.sapphire.allowUnsecureConnection") !=null){
							m_requestContext.setProperty("$SECURE$","true");
						}
					}

					try {
						try {
						  // try processing on the protocol mapper first
						  ((ProtocolMapper) m_container).processRequest(protocol,
						  		    m_requestContext, m_responseContext);
						}
						// the container is not a protocol mapper: let it process the request itself
						catch (ClassCastException cce) {
						  m_container.processRequest(m_requestContext, m_responseContext);
						}
					}
					catch (MapperException e) {
						// Mapper and container failures are logged as messages 109 and 110; the
						// response status is not changed here.
						m_channel.log(LogConstants.LOG_LEVEL_ERROR,
						       CLASS, 109);
						m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, e);
					} catch (ContainerException e) {
						m_channel.log(LogConstants.LOG_LEVEL_ERROR,
						       CLASS, 110);
						m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, e);
					}
				} else {
					// No container is available, so the response is set to 500 and message 108 is
					// logged.
					m_outputStream.setStatusCode(500);
					m_outputStream.setReasonPhrase("Internal Server Error");
					m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS,
							      108);
				}
			} else {
				if (!setActive)
				{
					// No execution context was supplied, so the response is set to 500 and message
					// 107 is logged.
					m_outputStream.setStatusCode(500);
					m_outputStream.setReasonPhrase("Internal Server Error");
					m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS,
							      107);
				}
			}
		}

	}

/////////////////////////////////////////////////////

	// input stream to read data from
	private SapphireRequestInputStream m_inputStream = new SapphireRequestInputStream();

	// response output stream to write data to
	private SapphireResponseOutputStream m_outputStream;
	
	/**
	 * Created only for a JLBB connection and left null for a single request.
	 */
	private ChunkOutputStream m_chunkOutputStream = null;
	
	/**
	 * Controls the request loop in handlePersistentConnection; it is cleared when the input ends
	 * or an IOException occurs.
	 */
	private boolean m_active = true;

////////////////////////////////////////////////////////////////////////
}
////////////////////////////////////////////////////////////////////////
