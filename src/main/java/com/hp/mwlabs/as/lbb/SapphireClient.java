package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.lbb.Client;
import com.hp.mw.as.lbb.Connection;
import com.hp.mw.as.lbb.VM;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mwlabs.common.util.SchemaTypeUtil;

import java.io.IOException;
import java.net.URL;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The load balancer (LBB) request routing client that speaks Sapphire protocol.
 * 
 */
public final class SapphireClient implements Client {

	/**
	 * Property deciding whether a ping sends a PING request over the connection
	 * or only checks that the handshake succeeds.
	 */
	public static final String ATTR_SLOW_PING = "slow-ping";

	/**
	 * Maximum number of milliseconds to wait for read operations before giving
	 * up and closing the connection. Default is 80 seconds (80000ms).
	 */
	public static final String ATTR_READ_TIMEOUT = "read-timeout";

	/**
	 * Maximum number of milliseconds to wait for the handshake to finish before
	 * giving up and closing the connection. Default is 80 seconds (80000ms).
	 */
	public static final String ATTR_HANDSHAKE_TIMEOUT = "handshake-timeout";

	private boolean m_slowPing = true;

	protected int m_readTimeout = 80000;

	protected int m_handshakeTimeout = 80000;

	private MBeanServer m_mbeanServer;

	protected ObjectName m_mbeanName;

	/**
	 * Maximum number of connections to cache.
	 */
	public final static String ATTR_CACHE_LIMIT = "cache-limit";

	// attribute holding the name of the main class
	public final static String ATTR_CLASS = "class";

	// name of the main class
	public final static String CLASS = SapphireClient.class.getName();

	public final static String MBEAN_SUFFIX = "sapphire";

	// The separator character
	public static final char ENVSEPARATOR = 0x04;// ASCII 4 end of transmission

	protected static Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();

	/**
	 * Implementation of connection pooling strategy
	 */
	private SapphireConnectionPoolManager m_connectionPool = new SapphireConnectionPoolManager();

	public SapphireClient() {
		// Pooling is off by default: with a cache limit of 0 every connect() opens a new, unpooled
		// SapphireConnection.
		setCacheLimit(0);
	}

	/**
	 * Get the property indicating if a ping sends a PING request.
	 * 
	 */
	public boolean getSlowPing() {
		return m_slowPing;
	}

	/**
	 * Set the property indicating if a ping sends a PING request.
	 * 
	 */
	public void setSlowPing(boolean slowPing) {
		m_slowPing = slowPing;
	}

	/**
	 * Create/return a connection for a given url/vm combination
	 * 
	 */
	public Connection connect(URL url, VM vm) throws IOException {
		m_log.info("attemptingConnection", url);
		Connection conn = null;
		try {
			// A positive cache limit routes through the pool, whose connections send the idle
			// timeout as a keep-alive line and are returned on release(). Unpooled connections are
			// closed on release().
			if (getCacheLimit() > 0) {
				conn = m_connectionPool.acquire(url, vm);
			} else {
				conn = new SapphireConnection(url, vm, getReadTimeout(), getHandshakeTimeout());
			}
		} catch (IOException e) {
			m_log.debug("connectionError", url.toString(), e.toString());
			// The failure is logged at debug level only and rethrown, so the caller sees the
			// original IOException.
			conn = null;
			throw e;
		}
		return conn;
	}

	public boolean ping(String hostname) {
		try {
			URL pingURL = new URL(hostname);
			// The hostname must be a full URL string, because new URL(hostname) raises
			// MalformedURLException, an IOException, for a bare host. That case is logged and
			// reported as a failed ping.
			SapphireConnection sapConn = new SapphireConnection(pingURL, null, getReadTimeout(), getHandshakeTimeout());
			boolean pingSuccess = true;
			// With slow-ping off, success means only that the Sapphire handshake was read when the
			// connection opened.
			if (getSlowPing()) {
				pingSuccess = sapConn.ping();
			}
			// The connection has no pool, so close(null) closes the socket and does not throw the
			// pool-mismatch IOException.
			sapConn.close(null);
			return pingSuccess;
		} catch (IOException e) {
			m_log.warn("errorPingingURL", hostname, e.getMessage(), e);
			return false;
		}
	}

	private boolean getBooleanOption(String options) {
		// A missing value counts as false. Any text other than a case-insensitive "true" also
		// gives false.
		if (options == null)
			return false;
		Boolean option = new Boolean(options);
		boolean result = option.booleanValue();
		return result;
	}

	// expects read/handshake timeout value in milliseconds, returns a duration
	// in seconds
	private String millisToDuration(int millis) {
		StringBuffer durationString = new StringBuffer();
		durationString.append("PT");
		// Example: 80000 gives "80.0" and becomes "PT80S", while 1500 gives "1.5" and stays
		// "PT1.5S".
		String seconds = String.valueOf(millis / 1000.0F);
		if (seconds.endsWith(".0"))
			seconds = seconds.substring(0, seconds.indexOf(".0"));
		durationString.append(seconds);
		durationString.append("S");

		return durationString.toString();
	}

	/**
	 * Initialize method
	 */
	public void initialize(Node sapphireClientConfig, MBeanServer mbeanServer, String engineName,
			String partitionName) {
		String idleTimeoutDurStr = null;
		String readTimeoutDurStr = null;
		String handshakeTimeoutDurStr = null;
		String typeStr = MBEAN_SUFFIX;
		String instanceName = null;
		try {

			// The instance name is always null here. A registration failure is only logged, and
			// the client still reads its configuration.
			m_mbeanName = ExtendedModelMBean.createName(engineName, partitionName, typeStr, "client", instanceName);
			mbeanServer.registerMBean(new ExtendedModelMBean(this), m_mbeanName);
			// This is set only after registration succeeds, so destroy() skips unregistering when
			// registration failed.
			m_mbeanServer = mbeanServer;
		} catch (Exception e) {
			m_log.error("couldNotRegisterMBean", e.getMessage());
		}

		if (sapphireClientConfig != null) {
			NamedNodeMap attribs = sapphireClientConfig.getAttributes();
			if (attribs != null) {
				// Read-timeout
				Node readTimeoutNode = attribs.getNamedItem(ATTR_READ_TIMEOUT);
				if (readTimeoutNode != null) {
					readTimeoutDurStr = readTimeoutNode.getNodeValue();
					try {
						// The duration in milliseconds is cast to int. A value that is not a valid
						// duration is logged and the current timeout is kept.
						setReadTimeout((int) SchemaTypeUtil.durationToMillis(readTimeoutDurStr));
					}// IllegalArgumentException
					catch (IllegalArgumentException e) {
						m_log.error("invalidDuration", readTimeoutDurStr, ATTR_READ_TIMEOUT);
					}
				}

				// Handshake-timeout
				Node handshakeTimeoutNode = attribs.getNamedItem(ATTR_HANDSHAKE_TIMEOUT);
				if (handshakeTimeoutNode != null) {
					handshakeTimeoutDurStr = handshakeTimeoutNode.getNodeValue();
					try {
						setHandshakeTimeout((int) SchemaTypeUtil.durationToMillis(handshakeTimeoutDurStr));
					}// IllegalArgumentException
					catch (IllegalArgumentException e) {
						m_log.error("invalidDuration", handshakeTimeoutDurStr, ATTR_HANDSHAKE_TIMEOUT);
					}
				}

				// idle-timeout
				Node idleTimeoutNode = attribs.getNamedItem(ATTR_IDLE_TIMEOUT);
				if (idleTimeoutNode != null) {
					idleTimeoutDurStr = idleTimeoutNode.getNodeValue();
					try {

						// Setting the idle timeout clears the pool and closes any cached
						// connections.
						setIdleTimeout((int) SchemaTypeUtil.durationToMillis(idleTimeoutDurStr));
					}// IllegalArgumentException
					catch (IllegalArgumentException e) {
						m_log.error("invalidDuration", idleTimeoutDurStr, ATTR_IDLE_TIMEOUT);
					}
				}

				// slow-ping
				Node slowPingNode = attribs.getNamedItem(ATTR_SLOW_PING);
				if (slowPingNode != null) {
					String slowPing = slowPingNode.getNodeValue();
					setSlowPing(getBooleanOption(slowPing));
				}

				// cache-limit
				Node cacheLimitNode = attribs.getNamedItem(ATTR_CACHE_LIMIT);
				if (cacheLimitNode != null) {
					// A non-numeric value throws NumberFormatException out of initialize().
					// Setting the limit also clears the pool.
					setCacheLimit(Integer.parseInt(cacheLimitNode.getNodeValue()));
				}
			}
		}
	}

	// Pool idle timeout
	public final static String ATTR_IDLE_TIMEOUT = "idle-timeout";

	/**
	 * get timeout for connections in pool idle timeout in millisecondes
	 * 
	 */
	public int getIdleTimeout() {
		return m_connectionPool.getIdleTimeout();
	}

	/**
	 * Set timeout for connections in pool idle timeout in millisecondes
	 * 
	 */
	public void setIdleTimeout(int timeout) {
		m_connectionPool.setIdleTimeout(timeout);
	}

	public int getReadTimeout() {
		return m_readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		m_readTimeout = readTimeout;
		// Both the field and the pool are updated, because unpooled connections read the field and
		// pooled ones read the pool.
		m_connectionPool.setReadTimeout(readTimeout);
	}

	public int getHandshakeTimeout() {
		return m_handshakeTimeout;
	}

	public void setHandshakeTimeout(int handshakeTimeout) {
		m_handshakeTimeout = handshakeTimeout;
		m_connectionPool.setHandshakeTimeout(handshakeTimeout);
	}

	public Node getConfigurationNode(Document document) {
		Element clientNode = document.createElement("client");
		// Durations are written in the form millisToDuration produces, so initialize() can read
		// the node back.
		clientNode.setAttribute(ATTR_IDLE_TIMEOUT, millisToDuration(getIdleTimeout()));
		clientNode.setAttribute(ATTR_READ_TIMEOUT, millisToDuration(getReadTimeout()));
		clientNode.setAttribute(ATTR_HANDSHAKE_TIMEOUT, millisToDuration(getHandshakeTimeout()));
		clientNode.setAttribute(ATTR_SLOW_PING, String.valueOf(getSlowPing()));

		// set attributes for cache-limit
		clientNode.setAttribute(ATTR_CACHE_LIMIT, String.valueOf(getCacheLimit()));

		clientNode.setAttribute(ATTR_CLASS, CLASS);

		return clientNode;
	}

	/**
	 * Set the cache limit
	 * 
	 */
	public void setCacheLimit(int cacheLimit) {
		m_connectionPool.setCacheLimit(cacheLimit);
	}

	/**
	 * Get the cache limit
	 * 
	 */
	public int getCacheLimit() {
		return m_connectionPool.getCacheLimit();
	}

	/**
	 * Get the cache size
	 * 
	 */
	public int getCacheSize() {
		return m_connectionPool.getCacheSize();
	}

	/**
	 * Get total number of connections for the client.
	 * 
	 */
	public int getTotalConnections() {

		int numberConnections = 0;

		// The pool field is assigned at construction and never set to null, so this check always
		// passes.
		if (m_connectionPool != null)
			numberConnections = m_connectionPool.getTotalConnections();
		return numberConnections;
	}

	/**
	 * Unregisters the client's MBean.
	 */
	public void destroy() {
		try {
			if(m_mbeanServer != null)
				m_mbeanServer.unregisterMBean(m_mbeanName);
		} catch (Exception e) {
			m_log.error("errorUnregisteringMBean", e.getMessage());
			m_log.log(LogConstants.LOG_LEVEL_DEBUG, e);
		}
	}
}
