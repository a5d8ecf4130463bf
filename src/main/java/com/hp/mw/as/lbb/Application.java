package com.hp.mw.as.lbb;

import java.util.Collection;
import java.util.Map;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class represents a Java application that can be run on one or more JREs (VMs). The URL mapping maps the
 * application to one or more VMs, and in return, the VMs are mapped to different hardware. It provides the mapping
 * between URLs and the VMs upon which you can run an application.
 */
public interface Application {
    /**
     * No QOS level will be used by this application.
     */
    static final int QOS_LEVEL_NONE = 0;

    /**
     * The received lbbQosLevel must equal the application's QOS level for this method to return true.
     */
    static final int QOS_LEVEL_EQUAL = 1;

    /**
     * The received lbbQosLevel must be less than or equal to this application's QOS level for this method to return
     * true.
     */
    static final int QOS_LEVEL_LESS_OR_EQUAL = 2;

    /**
     * Gets collect of all VM object.
     * 
     * @return Collection
     */
    Collection getVMs();

    /**
     * Returns context path.
     * 
     * @return context path
     */
    String getContextPath();

    /**
     * sets context path for this application
     * 
     * @param contextPath
     *            context path
     */
    void setContextPath(String contextPath);

    /**
     * Gets the protocol
     * 
     * @return String
     */
    String getProtocol();

    /**
     * Sets the protocol
     * 
     * @param protocol
     *            specifies the protocol (sapphire, sapphires, http, or https).
     */
    void setProtocol(String protocol);

    /**
     * Describes if request require host resolution in order to determine which vm to use. A protocol should specify if
     * request is bound to a specifc host via content path or not.
     * 
     * @return boolean true if yes and false if no.
     */
    boolean isRequireHostResolution();

    /**
     * Set if request require host resolution
     * 
     * @param val
     *            a value of true if it requires host resolution or false if it does not.
     */
    void setRequireHostResolution(boolean val);

    /**
     * reformulates the configuration node for this application
     * 
     * @param doc
     *            Node
     * @return Node
     */
    Node getConfigurationNode(Document doc);

    /**
     * The <code>addVM</code> method will add a VM for a particular application
     * 
     * @param vmApp
     *            the virtual machine to add
     */
    void addVM(VM vmApp);

    /**
     * The <code>removeVm</code> method will delete a VM from a particular VMAppMap application
     * 
     * @param vm
     *            VM to remove
     */
    void removeVM(String vm);

    /**
     * Gets the application's QOS level.
     * 
     * @return int the QOS level.
     */
    int getQOSLevel();

    /**
     * Sets the application's QOS level.
     * 
     * @param qosLevel
     *            the QOS level.
     */
    void setQOSLevel(int qosLevel);

    /**
     * The <code>initialize</code> method will initialize the application.
     * 
     * @param node
     *            the xml node with configuration information.
     * @param vmMap
     *            the map of all VMs.
     * @param server
     *            the MBeanServer object for registration.
     * @param mbeanDomain
     *            the MBean domain name configured for this object.
     * @param mbeanName
     *            the MBean name configured for this object.
     */
    void initialize(Node node, Map vmMap, MBeanServer server, String mbeanDomain, String mbeanName) throws LBBException;

    /**
     * The <code>initialize(...)</code> method will initialize the application.
     * 
     * @param contextPath
     *            the contextPath for this application.
     * @param protocol
     *            the protocol for this application.
     * @param qosLevel
     *            the QOS level for this application, one of QOS_LEVEL_NONE, QOS_LEVEL_EQUAL, or
     *            QOS_LEVEL_LESS_OR_EQUAL
     * @param useSessionAffinity
     *            whether session affinity is used for this application.
     * @param requireHostResolution
     *            Boolean value 'true' if client requires VM name for binding. Otherwise 'false'
     * @param server
     *            the MBeanServer object for registration.
     * @param mbeanDomain
     *            the MBean domain name configured for this object.
     * @param mbeanName
     *            the MBean name configured for this object.
     */
    void initialize(String contextPath, String protocol, int qosLevel, boolean useSessionAffinity, boolean requireHostResolution,
            MBeanServer server, String mbeanDomain, String mbeanName) throws LBBException;

    /**
     * The <code>unregister</code> method removes the MBean of a particular VMAppMap application
     */

    void unregister();

    /**
     * Whether or not session affinity is used for the application.
     * 
     * @return True of false
     */
    boolean getUseSessionAffinity();

    /**
     * Set session affinity Use
     * 
     * @param useSessionAffinity
     *            boolean
     */
    void setUseSessionAffinity(boolean useSessionAffinity);
}
