/*
 * Stand-in for the host service framework (not part of the broker): what a kernel hands one
 * service, its name, configuration, the agent, the other services and a log channel.
 */
package com.hp.mw.csf;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.xml.DomUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class ServiceContext {
    public static final String CLASS = ServiceContext.class.getName();

    private final Kernel m_kernel;
    private final String m_name;
    private final URL m_configURL;
    private final Object m_service;
    private volatile String m_state = "created";

    ServiceContext(Kernel kernel, String name, URL configURL, Object service) {
        m_kernel = kernel;
        m_name = name;
        m_configURL = configURL;
        m_service = service;
    }

    public Kernel getKernel() {
        return m_kernel;
    }

    public String getFullName() {
        return m_name;
    }

    public Object getService() {
        return m_service;
    }

    /** created, initialized, running, stopped or destroyed. */
    public String getState() {
        return m_state;
    }

    void setState(String state) {
        m_state = state;
    }

    public Agent getAgent() {
        return m_kernel.getAgent();
    }

    public LogChannel getLogChannel() {
        return LogChannelFactory.getChannel(m_name);
    }

    /** A fresh copy of the configuration, read from its file. */
    public synchronized Configuration cloneConfiguration() throws ConfigurationException {
        if (m_configURL == null) {
            throw new ConfigurationException(CLASS, 100, m_name);
        }
        try {
            return new Configuration(m_configURL,
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(m_configURL.toString()));
        } catch (Exception e) {
            throw new ConfigurationException(CLASS, 101, e, m_configURL);
        }
    }

    /**
     * Lets the modifier change a copy of the configuration; when it returns true the copy is
     * written back to the file and a reconfigurable service is told.
     */
    public void modifyConfiguration(ConfigurationModifier modifier) throws ConfigurationException {
        Configuration config;
        synchronized (this) {
            config = cloneConfiguration();
            if (!modifier.modifyConfiguration(config)) {
                return;
            }
            try {
                Writer out = new OutputStreamWriter(new FileOutputStream(new File(m_configURL.toURI())), "UTF-8");
                try {
                    DomUtils.writeDocument(config.getDocument(), out, "UTF-8");
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                throw new ConfigurationException(CLASS, 102, e, m_configURL);
            }
        }
        if (m_service instanceof Reconfigurable) {
            try {
                ((Reconfigurable) m_service).reconfigureService();
            } catch (ServiceException e) {
                throw new ConfigurationException(CLASS, 103, e, m_name);
            }
        }
    }

    /** The running service of that name. */
    public Object acquireService(String name) throws ServiceException {
        Object service = m_kernel.getService(name);
        if (service == null) {
            throw new ServiceException(CLASS, 104, name);
        }
        return service;
    }

    /** Gives back a service taken with acquireService; services live as long as the kernel. */
    public void releaseService(Object service) {
    }
}
