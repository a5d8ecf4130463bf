/*
 * Stand-in for the host service framework's kernel (not part of the broker). It reads the kernel
 * configuration, a file such as
 *   <kernel name="lbb">
 *     <service name="lbb" class="com.hp.mwlabs.as.lbb.LBB" config="lbb-service.xml"/>
 *   </kernel>
 * (config paths are relative to that file), creates each service and runs its lifecycle: context,
 * initialize and start in the listed order; stop and destroy in the reverse order.
 */
package com.hp.mw.csf;

import com.hp.mw.common.lang.ApplicationException;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Kernel {
    public static final String CLASS = Kernel.class.getName();

    private final String m_name;
    private final Agent m_agent = Agent.create();
    private final List m_contexts = new ArrayList();
    private final LogChannel m_channel = LogChannelFactory.getChannel("kernel");

    /** Reads the kernel configuration and creates its services. */
    public Kernel(File configFile) throws ApplicationException {
        if (!configFile.isFile()) {
            throw new ApplicationException(CLASS, 100, null, configFile.getPath());
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile).getDocumentElement();
            m_name = root.getAttribute("name");
            NodeList services = root.getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++) {
                Element service = (Element) services.item(i);
                String config = service.getAttribute("config");
                URL configURL = config.length() == 0 ? null : new File(configFile.getAbsoluteFile().getParentFile(), config).toURI().toURL();
                Object instance = Class.forName(service.getAttribute("class")).getDeclaredConstructor().newInstance();
                m_contexts.add(new ServiceContext(this, service.getAttribute("name"), configURL, instance));
            }
        } catch (Exception e) {
            throw new ApplicationException(CLASS, 101, e, configFile.getPath());
        }
    }

    public String getEmbeddorName() {
        return m_name;
    }

    public Agent getAgent() {
        return m_agent;
    }

    /** The contexts of the services, in the configured order. */
    public List getServiceContexts() {
        return Collections.unmodifiableList(m_contexts);
    }

    /** The service of that name, or null. */
    Object getService(String name) {
        for (int i = 0; i < m_contexts.size(); i++) {
            ServiceContext context = (ServiceContext) m_contexts.get(i);
            if (context.getFullName().equals(name)) {
                return context.getService();
            }
        }
        return null;
    }

    /** Hands every service its context, initializes them all, then starts them all. */
    public void start() throws ApplicationException {
        try {
            for (int i = 0; i < m_contexts.size(); i++) {
                ServiceContext context = (ServiceContext) m_contexts.get(i);
                m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 200, context.getFullName());
                Object service = context.getService();
                if (service instanceof Service) {
                    ((Service) service).setServiceContext(context);
                }
                if (service instanceof Initializable) {
                    ((Initializable) service).initializeService();
                }
                context.setState("initialized");
            }
            for (int i = 0; i < m_contexts.size(); i++) {
                ServiceContext context = (ServiceContext) m_contexts.get(i);
                if (context.getService() instanceof Startable) {
                    ((Startable) context.getService()).startService();
                }
                context.setState("running");
                m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 201, context.getFullName());
            }
        } catch (Exception e) {
            throw new ApplicationException(CLASS, 102, e, m_name);
        }
    }

    /** Stops, then destroys, the services in the reverse order; failures are logged. */
    public synchronized void stop() {
        for (int i = m_contexts.size() - 1; i >= 0; i--) {
            ServiceContext context = (ServiceContext) m_contexts.get(i);
            try {
                if (context.getService() instanceof Animatable && "running".equals(context.getState())) {
                    ((Animatable) context.getService()).stopService();
                }
                context.setState("stopped");
            } catch (Exception e) {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, e);
            }
        }
        for (int i = m_contexts.size() - 1; i >= 0; i--) {
            ServiceContext context = (ServiceContext) m_contexts.get(i);
            try {
                if (context.getService() instanceof Destroyable && !"destroyed".equals(context.getState())) {
                    ((Destroyable) context.getService()).destroyService();
                }
                context.setState("destroyed");
                m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 202, context.getFullName());
            } catch (Exception e) {
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, e);
            }
        }
        m_agent.unregisterMBeans();
    }
}
