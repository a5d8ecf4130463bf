package com.hp.mw.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An algorithm object is used to determine how a request is passed to an adapter.
 */
public interface Algorithm {

    /**
     * tags the Element for the algorithm class
     */
    static final String ELEMENT_ALGORITHM = "algorithm";

    /**
     * Process the client request.
     * 
     * @param request
     *            RequestContext
     * @param response
     *            ResponseContext
     * @return boolean True for success
     */
    boolean processRequest(RequestContext request, ResponseContext response);

    /**
     * Initializes the algorithm.
     * 
     * @param node
     *            a <code>Node</code> holding the configuration information used by the algorithm.
     * @param server
     *            the MBean server.
     * @param mbeanDomain
     *            the MBean domain name of this class.
     * @param mbeanName
     *            the MBean name of this class.
     * @param chooser
     *            the Chooser object
     * @param vmAppMap
     *            the VMAppMap object
     * @param mechanism
     *            the Activation object
     * @param adMan
     *            the AdapterManager object
     * @param clMan
     *            the ClientManager object
     */
    void initialize(Node node, MBeanServer server, String mbeanDomain, String mbeanName, Chooser chooser,
            VMAppMap vmAppMap, Activation mechanism, AdapterManager adMan, ClientManager clMan);

    /**
     * Gets the configuration node for the algorithm
     * 
     * @param doc
     *            specifies the <code>Document</code> class associated with the XML configuration of the LBB system.
     * @return a <code>Node</code> detailing the configuration information for the algorithm.
     */
    Node getConfigurationNode(Document doc);

    /**
     * Performs clean up operations.
     */
    void destroy();
}
