package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.lbb.Connection;
import com.hp.mw.as.lbb.ConnectionPoolManager;
import com.hp.mw.as.lbb.VM;
import com.hp.mw.common.net.SocketURLConnection;
import com.hp.mw.common.util.BASE64;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.io.ChunkInputStream;
import com.hp.mwlabs.as.io.sapphire.SapphireRequestInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

/**
 * SapphireConnection default implementation of com.hp.mw.as.lbb.Connection.
 * This is a helper class for SapphireClient fills the request header and the
 * post data.
 */
public final class SapphireConnection implements Connection {

	// The reqyest header
	private static final String ENVLENGTH = "Env-Length = ";

	private static final String CONTENTLENGTH = "\nPost-Length = ";

	private static Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();

	// The environment is ISO-8859-1 text, as the receiving SapphireRequestInputStream reads it
	private static final String ENV_ENCODING = SapphireRequestInputStream.CHARACTER_ENCODING;

	protected static final String PING_REQUEST = "PING\n\n";

	protected static final String PING_RESPONSE = "Hello";

	// Input stream - reply from server
	protected BufferedInputStream m_in;

	private ChunkInputStream m_chunkInputStream;

	// The url
	protected URL m_url;

	// The vm
	protected VM m_vm;

	// The outgoing stream - request to the server
	protected BufferedOutputStream m_out;

	// Sapphire sends the post data block by block
	private int m_postDataBlockSize = 1024;

	// A buffer to store environment data
	protected StringBuffer m_buffer = new StringBuffer();

	protected URLConnection m_connection;

	private long m_releasedTime;

	private int m_idleTimeout;

	protected int m_readTimeout;

	protected int m_handshakeTimeout;

	private SapphireConnectionPoolManager m_connectionPool;

	public SapphireConnection(URL url, VM vm, SapphireConnectionPoolManager pool, int readtimeout, int handshakeTimeout)
			throws IOException {
		// A non-null pool makes this a pooled connection. The server is told the pool idle
		// timeout, and release() returns the connection to that pool.
		m_connectionPool = pool;
		if (m_connectionPool != null) {
			m_idleTimeout = m_connectionPool.getIdleTimeout();
		} else {
			m_idleTimeout = 0;
		}
		m_url = url;
		m_vm = vm;
		m_readTimeout = readtimeout;
		m_handshakeTimeout = handshakeTimeout;
		m_connection = m_url.openConnection();

		try {
			// The read timeout can be set only after connect(), because setTimeout needs the
			// socket. validateHeader then swaps in the handshake timeout for the handshake read.
			m_connection.connect();
			setTimeout(m_readTimeout);
			validateHeader(m_connection.getInputStream());

		} catch (IOException e) {
			try {
				// Errors while closing are ignored so that the original handshake failure is the
				// one thrown.
				m_connection.getInputStream().close();
				m_connection.getOutputStream().close();
			} catch (Throwable t) {
			}
			throw e;
		}

		// The keep-alive line goes out only after a valid handshake. A value of 0 is sent when
		// there is no pool.
		m_connection.getOutputStream().write(
				("JLBB-Keep-Alive:" + m_idleTimeout + "\n").getBytes());
		m_connection.getOutputStream().flush();

		// Replies are read through a chunk decoder, which release() resets so the same socket can
		// carry the next request.
		m_chunkInputStream = new ChunkInputStream(m_connection.getInputStream());

		m_in = new BufferedInputStream(m_chunkInputStream);

		m_out = new BufferedOutputStream(m_connection.getOutputStream());
	}

	public SapphireConnection(URL url, VM vm, int readtimeout, int handshakeTimeout) throws IOException {
		m_connectionPool = null;
		m_idleTimeout = 0;
		m_url = url;
		m_vm = vm;
		m_readTimeout = readtimeout;
		m_handshakeTimeout = handshakeTimeout;
		m_connection = m_url.openConnection();

		// This constructor does no explicit connect(). It depends on getInputStream() to open the
		// socket before setTimeout reads it, and it sends no keep-alive line.
		m_in = new BufferedInputStream(m_connection.getInputStream());
		m_out = new BufferedOutputStream(m_connection.getOutputStream());
		setTimeout(m_readTimeout);

		// check if this is a valid Sapphire url.
		try {
			validateHeader(m_in);
		} catch (IOException e) {
			try {
				m_in.close();
				m_out.close();
			} catch (IOException ignoreit) {
			}
			throw e;
		}
	}

	/**
	 * Returns the ULR which this connection points to.
	 * 
	 * @return The URL which this connection points to.
	 */
	public URL getUrl() {
		return m_url;
	}

	/**
	 * write a header into the buffer
	 * 
	 */
	public void addHeader(String name, String value) {
		// Each entry is written as name=value followed by the ASCII 4 separator. A name or value
		// containing '=' or that byte is not escaped.
		m_buffer.append(name).append('=').append(value).append(SapphireClient.ENVSEPARATOR);
	}

	protected void addRequestContext(RequestContext requestContext) {
		/* Send the Request Context Headers */
		Iterator itrReqCtxNames = requestContext.getPropertyNames();
		while (itrReqCtxNames.hasNext()) {
			String key = (String) itrReqCtxNames.next();
			Object value = requestContext.getProperty(key);
			// Only String values and the byte[] certificate entry are sent. Properties of any
			// other type are dropped.
			if (value instanceof String) {
				this.addHeader("x-hp-req-" + key, value.toString());
			} else if (key.equals("$CERTIFICATES$")) {
				this.addHeader("x-hp-req-base64-" + key, BASE64.encode((byte[]) value, false));
			}
		}

	}

	/**
	 * The connection is no longer used - return it to the pool.
	 */
	public void release() {
		try {
			if (m_connectionPool != null) {
				// The idle clock starts here, and isAlive() measures against this time.
				m_releasedTime = System.currentTimeMillis();
				
				if (m_chunkInputStream != null) {
					m_chunkInputStream.close();
					// The stream is closed, reset and wrapped again so the next reply starts
					// fresh. The environment buffer is emptied so old headers are not sent again.
					m_chunkInputStream.reset();
					m_in = new BufferedInputStream(m_chunkInputStream);
					m_buffer = new StringBuffer();
				}
				// Returned to the pool only once it is ready, as another thread may take it at once.
				m_connectionPool.release(this);
			} else {
				close(null);
			}
		} catch (IOException e) {
			m_log.error("releaseError", e.getMessage());
			m_log.log(LogConstants.LOG_LEVEL_ERROR, e);
		}
	}

	/**
	 * @param cpm
	 *            The ConnectionPoolManager which owned this connection.
	 * @throws IOException
	 *             if this connection belongs to a different connection pool.
	 */
	public void close(ConnectionPoolManager cpm) throws IOException {
		try {
			((SocketURLConnection) m_connection).getSocket().close();
		} catch (IOException e) {
			m_log.error("closeError", e.getMessage());
			m_log.log(LogConstants.LOG_LEVEL_ERROR, e);
		}
		m_chunkInputStream = null;
		m_connection = null;
		m_in = null;
		m_out = null;

		// The socket is closed and the fields are cleared before the owner check. A mismatched
		// pool still leaves the connection unusable.
		if (m_connectionPool != null && m_connectionPool != cpm) {
			throw new IOException("No connection pool");
		}
		
	}

	public InputStream getReply() {
		return this.m_in;
	}

	public boolean setTimeout(int millis) {
		Socket socket = ((SocketURLConnection) m_connection).getSocket();
		try {
			socket.setSoTimeout(millis);
		} catch (SocketException e) {
			return false;
		}
		return true;
	}

	/**
	 * Verifies that the connection is still alive.
	 * 
	 * @return true if this connection is still valid, false otherwise
	 */
	public boolean isAlive() {
		int keepAliveTimeout = m_idleTimeout;
		boolean isValid = true;
		// A connection is alive only while the time since release is below the idle timeout. With
		// timeout 0, or a connection never released (time 0), it is never alive.
		if ((System.currentTimeMillis() - m_releasedTime) < keepAliveTimeout) {
			isValid = true;
		} else {
			isValid = false;
		}

		return isValid;
	}

	private void writeHeader(int postDataLenght) throws SapphireProtocolException {
		try {
			m_out.write(ENVLENGTH.getBytes());
			// The length counts the bytes that writeEnvironmentData sends.
			m_out.write(Integer.toString(m_buffer.toString().getBytes(ENV_ENCODING).length).getBytes());
			m_out.write(CONTENTLENGTH.getBytes());
			m_out.write(Integer.toString(postDataLenght).getBytes());
			m_out.write("\nHPNOTCGI = true".getBytes());

			m_out.write("\n\n".getBytes());
		} catch (IOException e) {
			throw new SapphireProtocolException("errorWritingHeader", e);
		}
	}

	private void writeEnvironmentData() throws SapphireProtocolException {
		try {
			m_out.write(m_buffer.toString().getBytes(ENV_ENCODING));
			m_out.flush();
		} catch (IOException e) {
			throw new SapphireProtocolException("errorWritingEnvironmentData", e);
		}
	}

	public VM getVM() {
		return m_vm;
	}

	/*
	 * Assume that validating the URL and checking for Sapphire handshake are
	 * same.
	 */
	protected void validateHeader(InputStream handshakeStream) throws SapphireProtocolException {
		String sapphireHandshake = "Sapphire_Protocol=Sapphire4.0\n\n";
		byte[] instream = new byte[sapphireHandshake.length()];
		try {
			setTimeout(m_handshakeTimeout);
			// A single read() may return fewer bytes than the handshake is long. Only the bytes
			// received need to form a prefix, and bytes never filled stay zero.
			handshakeStream.read(instream);
			setTimeout(m_readTimeout);
		} catch (IOException e) {
			throw new SapphireProtocolException("errorReadingHeader", e);
		}

		// The check is reversed: the expected handshake must start with what was received.
		if (!sapphireHandshake.startsWith(new String(instream))) {
			throw new SapphireProtocolException("errorReadingHeader");
		}
	}

	protected void writeContents(int contentLength, InputStream postData) throws SapphireProtocolException {
		try {

			byte[] buffer = new byte[m_postDataBlockSize];
			int nRead = 0;

			// Read data from postData into the buffer and write it to the outstr
			while (contentLength > 0) {
				nRead = postData.read(buffer, 0, Math.min(contentLength, buffer.length));
				if (nRead < 0) {
					throw new EOFException("post data ended " + contentLength + " bytes early");
				}
				contentLength -= nRead;
				m_out.write(buffer, 0, nRead);
			}
			m_out.flush();
		} catch (IOException e) {
			throw new SapphireProtocolException("errorWritingRequestData", e);
		}
	}

	public void sendRequest(RequestContext requestContext, int contentLength, InputStream postData) throws IOException {
		try {
			addRequestContext(requestContext);
			// The order is required: the header declares the lengths, then the environment block,
			// then the post body.
			writeHeader(contentLength);
			writeEnvironmentData();
			writeContents(contentLength, postData);
		} catch (SapphireProtocolException sape) {
			m_log.warn(sape.getMessage(), sape.getNestedException());
			// If the exception was built without a cause, getNestedException() is null and
			// throwing it raises NullPointerException.
			throw sape.getNestedException();
		}
	}

	
	/**
	 * Reads from is until eof or the buffer is filled.
	 * Note: In case when the InputStream is struggling to serve data in small chunk and the max-size of byte buffer is huge, 
	 * This might become a Performance bottle neck	  
	 * @param is
	 * @param buffer
	 * @return Number of bytes read
	 * @throws IOException
	 */
	private int readTillEnd(InputStream is, byte buffer[]) throws IOException {
		int total = 0;
		int limit = buffer.length;
		int bytesReadInCurrentBlock = 0;
		// The loop stops at end of stream or when the buffer is full. It blocks until one of those
		// happens or the read timeout fires.
		while (bytesReadInCurrentBlock != -1 && total != limit) {
			total += bytesReadInCurrentBlock;
			bytesReadInCurrentBlock = is.read(buffer, total, limit - total);
		}
		return total;
	}

	/**
	 * Sends a PING request and checks the reply for the expected response.
	 * 
	 */
	public boolean ping() {
		try {
			m_out.write(PING_REQUEST.getBytes());
			m_out.flush();
			// Up to 19 bytes are read, and a reply of at most 1 byte is treated as a failure.
			// Success needs the reply to start with "Hello".
			byte buffer[] = new byte[19];
			
			int noOfBytesRead = readTillEnd(m_in, buffer);
			
			if(noOfBytesRead<=1){
				return false;
			}
			
			String pingResponse = new String(buffer, 0, noOfBytesRead);
			if (pingResponse.startsWith(PING_RESPONSE)) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			m_log.warn("errorPingingURL", getUrl(), e.getMessage(), e);
			return false;
		}
	}

}
