package com.hp.mw.as.lbb;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Contains all the adapters used by the LBB Service. The Adapters are Lean Bridge Builder SPI Implementations.
 */
public interface AdapterManager {
    /**
     * Used to register MBeans for this class.
     */
    static final String MBEAN_SUFFIX = ".adaptermanager";

    /**
     * Declares the Element tag for the adapter manager
     */
    static final String ELEMENT_ADAPTER_MANAGER = "adapter-manager";

    /**
     * The <code>getAdapter</code> method returns an Adapter, whose key corresponds to the protocol associated with
     * another entity.
     * 
     * @param protocol
     *            a <code>String</code> that associates an adapter to the proper response context.
     * @return an <code>Adapter </code> for processing requests.
     */
    Adapter getAdapter(String protocol);

    /**
     * Initializes the adapter manager
     * 
     * @param configNode
     *            a <code>Node</code> holding the configuration information used by the adapter manager.
     * @param server
     *            the MBean server.
     * @param mbeanName
     *            the MBean name of this class.
     * @param mbeanDomain
     *            the MBean domain name of this class.
     * @return boolean True for success
     */
    boolean initialize(Node configNode, MBeanServer server, String mbeanDomain, String mbeanName) throws LBBException;

    /**
     * Gets the configuration node for the adapter manager
     * 
     * @param doc
     *            specifies the <code>Document</code> class associated with the XML configuration of the LBB system.
     * @return a <code>Node</code> detailing the configuration information for adapter manager.
     */
    Node getConfigurationNode(Document doc);

    /**
     * Performs clean up operations
     */
    void destroy();
}
