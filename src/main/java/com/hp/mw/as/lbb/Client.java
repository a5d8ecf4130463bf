package com.hp.mw.as.lbb;

import java.io.IOException;
import java.net.URL;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The LBB initiator. A client initiates a request on a VM. Connections to the VMs and the management of the VM/Client
 * relationship is done in this class.
 */
public interface Client {
    /**
     * tags the Element for the Client
     */
    static final String ELEMENT_CLIENT = "client";

    /**
     * Open a new connection.
     * 
     * @param url
     *            URL to be opened.
     * @param vm
     *            VM corresponding to the url
     * @returns Connection
     */
    Connection connect(URL url, VM vm) throws IOException;

    /**
     * Ping URL.
     * 
     * @param url
     *            String
     * @return boolean
     */
    boolean ping(String url);

    /**
     * Initialize the client.
     * 
     * @param node
     *            xml node with configuration information.
     * @param server
     *            MBeanServer object for registration.
     * @param mbeanDomain
     *            the MBean domain name configured for this object.
     * @param mbeanName
     *            the MBean name configured for this object.
     */
    void initialize(Node node, MBeanServer server, String mbeanDomain, String mbeanName);

    /**
     * Get connection readers/writer timeout
     * 
     * @return int timout in milliseconds.
     */
    int getIdleTimeout();

    /**
     * Set socket read/write timeout for reading data.
     * 
     * @param timeout
     *            is the timeout in mills (<=0 infinte).
     */
    void setIdleTimeout(int timeout);

    /**
     * Get timeout for reading data.
     * 
     * @return int timeout in milliseconds.
     */
    int getReadTimeout();

    /**
     * Set timeout for reading data.
     * 
     * @param timeout
     *            is the timeout in mills (<=0 infinte).
     */
    void setReadTimeout(int timeout);

    /**
     * Sets max pooled connections to cache
     * 
     * @param max
     *            to cache.
     */
    void setCacheLimit(int max);

    /**
     * Returns the max pooled connections.
     * 
     * @return pooled connections.
     */
    int getCacheLimit();

    /**
     * Number of pooled connections in the cache.
     */
    int getCacheSize();

    /**
     * Total unreleased connections from pool.
     * 
     * @return int
     */
    int getTotalConnections();

    /**
     * Method used to recreate the XML node listing all the configuration information.
     * 
     * @param doc
     *            XMLDocument
     * @return Node
     */
    Node getConfigurationNode(Document doc);

    /**
     * Destroy the object.
     */
    void destroy();

}
