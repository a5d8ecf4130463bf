/*
 * Stand-in for the host's listener service (not part of the broker). Its configuration is one
 * element, e.g.
 *   <listener-service port="20000" container="mapper" ssl="false" timeout="60000"
 *       handler="com.hp.mwlabs.as.services.listeners.sapphire.SapphireRequestHandler"/>
 * It accepts connections on the port (SSL with the key store of the javax.net.ssl.keyStore
 * properties when ssl is true) and runs a new handler for each, with the named container.
 */
package com.hp.mw.as.services.listeners;

import com.hp.mw.as.Container;
import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.common.util.ExecutionContext;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Destroyable;
import com.hp.mw.csf.Initializable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.as.services.listeners.sapphire.SapphireRequestHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLServerSocketFactory;

import org.w3c.dom.Element;

public class ListenerService implements Service, Initializable, Animatable, Destroyable {
    public static final String CLASS = ListenerService.class.getName();

    private ServiceContext m_context;
    private LogChannel m_channel;
    private int m_port;
    private boolean m_ssl;
    private int m_timeout;
    private Class m_handlerClass;
    private String m_containerName;
    private Container m_container;
    private ServerSocket m_serverSocket;
    private final Map m_properties = new HashMap();
    private final Set m_sockets = Collections.synchronizedSet(new HashSet());

    public void setServiceContext(ServiceContext context) {
        m_context = context;
    }

    public void initializeService() throws ServiceException {
        m_channel = m_context.getLogChannel();
        try {
            Element config = m_context.cloneConfiguration().getDocument().getDocumentElement();
            m_port = Integer.parseInt(attribute(config, "port", SapphireRequestHandler.DEFAULT_PORT));
            m_ssl = Boolean.valueOf(config.getAttribute("ssl")).booleanValue();
            m_timeout = Integer.parseInt(attribute(config, "timeout", "60000"));
            m_handlerClass = Class.forName(config.getAttribute("handler"));
            m_containerName = config.getAttribute("container");
        } catch (Exception e) {
            throw new ServiceException(CLASS, 100, e, m_context.getFullName());
        }
    }

    private static String attribute(Element element, String name, String defaultValue) {
        String value = element.getAttribute(name);
        return value.length() == 0 ? defaultValue : value;
    }

    public void startService() throws ServiceException {
        m_container = (Container) m_context.acquireService(m_containerName);
        try {
            m_serverSocket = m_ssl ? SSLServerSocketFactory.getDefault().createServerSocket(m_port) : new ServerSocket(m_port);
        } catch (IOException e) {
            throw new ServiceException(CLASS, 101, e, String.valueOf(m_port));
        }
        m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 200, String.valueOf(getPort()), m_ssl ? "SSL" : "plain");
        Thread acceptor = new Thread(m_context.getFullName()) {
            public void run() {
                accept();
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The port the listener accepts on. */
    public int getPort() {
        return m_serverSocket.getLocalPort();
    }

    private void accept() {
        while (!m_serverSocket.isClosed()) {
            try {
                final Socket socket = m_serverSocket.accept();
                m_sockets.add(socket);
                if (m_serverSocket.isClosed()) {
                    socket.close(); // accepted while stopping: stopService may have passed it
                }
                Thread handler = new Thread(m_context.getFullName() + "-handler") {
                    public void run() {
                        handle(socket);
                    }
                };
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                if (!m_serverSocket.isClosed()) {
                    m_channel.log(LogConstants.LOG_LEVEL_WARNING, e);
                }
            }
        }
    }

    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(m_timeout);
            BaseRequestHandler handler = (BaseRequestHandler) m_handlerClass.getDeclaredConstructor().newInstance();
            handler.m_socket = socket;
            handler.m_channel = m_channel;
            handler.m_requestHandlerPool = this;
            handler.m_requestContext = new RequestContext();
            handler.m_responseContext = new ResponseContext();
            handler.m_container = m_container;
            handler.execute(new ExecutionContext());
        } catch (Exception e) {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, e);
        } finally {
            m_sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                m_channel.log(LogConstants.LOG_LEVEL_DEBUG, e);
            }
        }
    }

    /** A property shared by this listener's handlers. */
    public Object getProperty(String name) {
        synchronized (m_properties) {
            return m_properties.get(name);
        }
    }

    public void setProperty(String name, Object value) {
        synchronized (m_properties) {
            m_properties.put(name, value);
        }
    }

    /** Stops accepting and closes the connections still open. */
    public void stopService() {
        try {
            m_serverSocket.close();
            synchronized (m_sockets) {
                for (Iterator i = m_sockets.iterator(); i.hasNext();) {
                    ((Socket) i.next()).close();
                }
            }
        } catch (IOException e) {
            m_channel.log(LogConstants.LOG_LEVEL_DEBUG, e);
        }
    }

    public void destroyService() {
        if (m_container != null) {
            m_context.releaseService(m_container);
            m_container = null;
        }
    }
}
