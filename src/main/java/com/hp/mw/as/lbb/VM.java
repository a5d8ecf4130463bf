package com.hp.mw.as.lbb;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This interface represents one runnable Java virtual machine. VMs are made up of Java applications and a list of
 * protocol/URL pairs that correspond to the Java application. VMs are grouped together to form a virtual cluster.
 */
public interface VM {
    /**
     * VM is disabled, that is, not available.
     */
    static final int STATE_DISABLED = 0;

    /**
     * VM is down and can't be restarted. An automatic retrying process has been started.
     */
    static final int STATE_DEAD = 1;

    /**
     * VM is down and can be restarted.
     */
    static final int STATE_DOWN = 2;

    /**
     * VM is starting up.
     */
    static final int STATE_STARTING = 3;

    /**
     * VM state is unknown (LBB cannot determine if it's up).
     */
    static final int STATE_UNKNOWN = 4;

    /**
     * VM is running.
     */
    static final int STATE_RUNNING = 5;

    /**
     * tags the Element for the vm class
     */
    static final String ELEMENT_VM = "vm";

    /**
     * Returns VM id
     * 
     * @return string
     */
    String getId();

    /**
     * Sets id for the VM
     * 
     * @param id
     *            <code>String</code> for uniquely identifying the VM.
     */
    void setId(String id);

    /**
     * Returns the qosLevel.
     * 
     * @return the qosLevel.
     */
    int getQos();

    /**
     * Sets the qosLevel.
     * 
     * @param qos
     *            the qosLevel.
     */
    void setQos(int qos);

    /**
     * Returns the config value.
     * 
     * @return the config value.
     */
    String getConfig();

    /**
     * Returns the VM's group.
     * 
     * @return group
     */
    String getGroup();

    /**
     * Returns the VM's program.
     * 
     * @return program
     */
    String getProgram();

    /**
     * Returns URL object based on the protocol argument. The virtual machine could support multiple protocols or the
     * protocol could be specified by the URL mapping.
     * 
     * @param protocol
     *            String
     * @return URL
     */
    URL getURLByProtocol(String protocol);

    /**
     * Gets a collection of URL objects for this VM
     * 
     * @return collection of URL objects.
     */
    Collection getURLs();

    /**
     * Returns state of the VM.
     * 
     * @return state of the VM.
     */
    int getState();

    /**
     * Returns last time the VM was updated.
     * 
     * @return time of the update.
     */
    long getLastUpdateTime();

    /**
     * Returns the host where this vm is located
     * 
     * @return string of the host address
     */
    String getHost();

    /**
     * The <code>getConfigurationNode</code> method returns the design-time information about the VM and all its related
     * configuration.
     * 
     * @param doc
     *            specifies the <code>Document</code> class associated with the XML configuration of the LBB system.
     * @return a <code>Node</code> detailing the configuration information for vm.
     */
    Node getConfigurationNode(Document doc);

    /**
     * Initializes the Lean Bridge Builder VM object
     * 
     * @param node
     *            <code>Node</code> detailing the configuration information for the VM.
     * @param server
     *            <code>MBeanServer</code> being used.
     * @param mbeanDomain
     *            Domain of the VM.
     * @param objectName
     *            Name of the VM.
     * @param manager
     *            <code>ClientManager</code> the client manager class.
     * @param mechanism
     *            <code>Activation</code> the activation mechanism class.
     * @throws LBBException
     */
    void initialize(Node node, MBeanServer server, String mbeanDomain, String objectName, ClientManager manager,
            Activation mechanism) throws LBBException;

    /**
     * The initialization method used when you know the URL and do not want to read it from a configuration file. You
     * should use this method primarily for testing purposes to get the VM up and running quickly.
     * 
     * @param id
     *            <code>String</code> for uniquely identifying the VM.
     * @param group
     *            Specifies the group of this VM.
     * @param config
     *            Associate configuration file with the VM
     * @param program
     *            Specifies the program used to launch this VM.
     * @param qos
     *            that this application can handle.
     * @param server
     *            Specifies the <code>MBeanServer</code> being used.
     * @param domain
     *            Specifies the domain name this vm is registered.
     * @param objectName
     *            Specifies the name of the VM.
     * @param manager
     *            Specifies the <code>ClientManager</code> class to use.
     * @param mechanism
     *            Specifies the <code>Activation</code> mechanism.
     * @throws LBBException
     */
    void initialize(String id, String group, String config, String program, int qos, MBeanServer server, String domain,
            String objectName, ClientManager manager, Activation mechanism) throws LBBException;

    /**
     * Connect the requesting application to this VM.
     * 
     * @param app
     *            Application
     * @param timeout
     *            to use in milliseconds
     * @return Connection
     */
    Connection connect(Application app, long timeout) throws IOException;

    /**
     * Unregisters the MBean. This method is called when the VM is destroyed.
     */

    void unregister();

    /**
     * Gets the number of times this VM was started.
     *
     * @return int number of times the VM was attempted to be started
     */
    int getNumStartAttempts();

    /**
     * Gets the number of failed attempts to start this VM.
     *
     * @return int number of times the VM failed to start
     */
    int getNumFailures();

    /**
     * Used by algorithm to indicate the VM has been acquired for servicing a request.
     */
    void acquire();

    /**
     * Indicates to this VM that the requested has been completed.
     */
    void release();

    /**
     * Number of requests which have not been released to this VM
     * 
     * @return int number of unreleased requests.
     */
    int getNumNotReleased();

    /**
     * When failure detected notify LBB
     */
    void setFailureDetected();

    /**
     * State should be running
     */
    void setRunning();

    /**
     * Add a mapping listener (callback) for the VM.
     * 
     * @param listener
     *            is the callback object.
     */
    void addMappingListener(MappingListener listener);

    /**
     * Remove a mapping listener (callback) for the VM.
     * 
     * @param listener
     *            VM listener to remove
     */
    void removeMappingListener(MappingListener listener);
}
