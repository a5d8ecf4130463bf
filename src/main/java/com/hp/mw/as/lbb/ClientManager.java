package com.hp.mw.as.lbb;

import java.net.URL;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Provides client handling for the LBB Service.
 */
public interface ClientManager {
    /**
     * Used to register MBeans for this class.
     */
    static final String MBEAN_SUFFIX = ".clientmanager";

    /**
     * Tags the Element for the client manager
     */
    static final String ELEMENT_CLIENT_MANAGER = "client-manager";

    /**
     * Get the client object used by this client manager.
     * 
     * @param url
     *            the url to retrieve
     * @return Client
     */
    Client getClient(URL url);

    /**
     * Destroy the clients.
     */
    void destroy();

    /**
     * Initializes the client manager.
     * 
     * @param node
     *            <code>Node</code> detailing the configuration information for the manager.
     * @param server
     *            <code>MBeanServer</code> being used.
     * @param mbeanDomain
     *            Domain of the Client.
     * @param mbeanName
     *            Name of the Client.
     */
    void initialize(Node node, MBeanServer server, String mbeanDomain, String mbeanName) throws LBBException;

    /**
     * Gets the configuration node for the client manager.
     * 
     * @param doc
     *            specifies the <code>Document</code> class associated with the XML configuration of the LBB system.
     * @return the node which details the configuration information for manager.
     */
    Node getConfigurationNode(Document doc);
}
