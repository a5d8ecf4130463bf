package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.lbb.Activation;
import com.hp.mw.as.lbb.ActiveVM;
import com.hp.mw.as.lbb.Application;
import com.hp.mw.as.lbb.Client;
import com.hp.mw.as.lbb.ClientManager;
import com.hp.mw.as.lbb.Connection;
import com.hp.mw.as.lbb.LBBException;
import com.hp.mw.as.lbb.MappingEvent;
import com.hp.mw.as.lbb.MappingListener;
import com.hp.mw.as.lbb.VM;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of VM
 *
 * @each-vm id S=java.lang.String A unique identifier of a vm
 * @each-vm group S=java.lang.String Used to group together multiple vms into a single process.
 * @each-vm program S=java.lang.String Name of the program used to launch this vm.
 * @each-vm qos I=int Used for qos ordering.
 * @each-vm config S=java.lang.String
 * @each-vm state I=int Returns a int that represents the current state of this vm.
 *                      States: 0=disabled, 1=dead, 2=down, 3=starting, 4=unknown and 5=running
 *                      </br>where:</br>
 *                      <ul>
 *                      <li>disabled - the vm has been disabled therefore no interactions will be
 *                      attempted</li>
 *             <li> down - a failure of the vm has been detected; a start will be attempted</li>
 *             <li> dead - the vm is not running; a start will be attempted</li>
 *             <li> starting - a start of the vm has been requested and the vm is pinged until
 *             its running state is achieved</li>
 *             <li> unknown - the state of the vm is not yet known</li>
 *             <li> running - the vm is currently running and is available for interactions.</li>
 *             </ul>
 * @each-vm lastUpdateTime Time of last state update.
 * @each-vm hostName S=java.lang.String Host name of the current URL chosen for the vm
 * @each-vm ping B=java.lang.Boolean Causes the VM to be pinged for state
 * @each-vm start B=java.lang.Boolean Starts this vm
 * @each-vm stop B=java.lang.Boolean Stops this vm
 * @each-vm enable B=java.lang.Boolean Enables this vm
 * @each-vm disable B=java.lang.Boolean Disables this vm
 * @each-vm numFailures I=int Number of times the vm has been unavailable without a successful ping
 * @each-vm numStartAttempts I=int Number of times that LBB has attempted to start this vm
 * @each-vm numNotReleased I=int Number of times that LBB has done an activation and not released
 *          the vm.
 */
public class VMImpl implements VM {
    /** The m_config. */
    private String m_config;

    /** The amount of activations that have not been released back to LBB. */
    private int m_numNotReleased = 0;

    /** The Constant CLASS. */
    public static final String CLASS = VMImpl.class.getName();

    /** group to which this vm belongs. */
    private String m_group = "hpas";

    /** program used to launch this vm. */
    private String m_program = "hpas";

    /** qos. */
    private int m_qos = 0;

    /** id for this vm, must be uniq. */
    private String m_id;

    /** host the active url is referring to. */
    private String m_host = null;

    /** The m_num start attempts. */
    private int m_numStartAttempts = 0;

    /** The m_num failures. */
    private int m_numFailures = 0;

    /** maximum amount of time to wait for a vm to start. */
    protected long m_maxTimeWaitForStart = 60000;

    /** last time that tis vm was updated. */
    private long m_lastUpdateTime;

    /** The m_mbean name. */
    protected ObjectName m_mbeanName;

    /** The m_mbean server. */
    private MBeanServer m_mbeanServer;

    /** The m_log. */
    private static Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();

    /** urls associated with this vm. */
    private HashMap m_urls;

    /** The m_mapping listeners. */
    private List m_mappingListeners;

    /** the name of the ELEMENT_URL element. */
    public static final String ELEMENT_URL = "url";

    /** The name of the spec attribute. */
    public static final String ATTR_SPEC = "spec";

    /** the name of the qos attribute. */
    public static final String ATTR_QOS = "qos";

    /** The name of the vm-id attribute. */
    public static final String ATTR_VM_ID = "vm-id";

    /** the name of the program attribute. */
    public static final String ATTR_PROGRAM = "program";

    /** The name of the group attribute. */
    public static final String ATTR_GROUP = "group";

    /** the name of the config attribute. */
    public static final String ATTR_CONFIG = "config";

    /** The m_vm monitor, created once under this vm's lock. */
    private volatile VMMonitor m_vmMonitor;

    /** The m_client manager. */
    protected ClientManager m_clientManager;

    /** The m_activation. */
    protected Activation m_activation;

    /** The m_monitor delay. */
    protected long m_monitorDelay = 60000;

    /** The m_default url. */
    private URL m_defaultURL = null;

    /**
     * Sets the monitor delay.
     *
     * @param monitorDelay the new monitor delay
     */
    public void setMonitorDelay(long monitorDelay) {
        m_monitorDelay = monitorDelay;
    }

    /**
     * Gets the monitor delay.
     *
     * @return the monitor delay
     */
    public long getMonitorDelay() {
        return m_monitorDelay;
    }

    /**
     * Constructs an VMImpl.
     */
    public VMImpl() {
        m_urls = new HashMap();
        m_mappingListeners = new ArrayList();
    }

    /**
     * Acquire this vm.
     */
    public void acquire() {
        // This counter is not synchronized, so calls to acquire and release from several threads
        // at once can lose counts.
        m_numNotReleased++;
    }

    /**
     * release this vm, also updates metrics.
     */
    public void release() {
        m_numNotReleased--;
    }

    /**
     * Return the number of times that this vm has been held without having been released.
     * Typically should not be greater than 1.
     *
     * @return the num not released
     */
    public int getNumNotReleased() {
        return m_numNotReleased;
    }

    /**
     * Registers this VM as an MBean under the given domain and app appliance server name. Nothing
     * is registered when no server is given.
     *
     * @param server the server
     * @param domain the domain
     * @param appApplianceServerName the app appliance server name
     * @throws LBBException the LBB exception
     */
    protected void registerVMMBean(MBeanServer server, String domain, String appApplianceServerName)
        throws LBBException {
        if (server != null) {
            String vmId = getId();
            String vmName = "vm[" + vmId + "]";

            // build the object names for registration
            try {
                m_mbeanName = ExtendedModelMBean.createName(domain, appApplianceServerName, vmName, "vm",
                    null);
            } catch (Exception e) {
                m_log.error("couldNotRegisterMBean", vmId, e.toString());
                throw new LBBException(CLASS, 101, vmId, e
                        .toString());
            }

            // check for already registered
            if (server.isRegistered(m_mbeanName)) {
                m_log.error("alreadyRegistered", vmId);
                throw new LBBException(CLASS, 100, vmId);
            } else {
                // try to register the mbean otherwise
                try {
                    server.registerMBean(new ExtendedModelMBean(this), m_mbeanName);
                    // The server is recorded only after registration succeeds, so unregister does
                    // nothing for a vm whose registration failed or that had no server.
                    m_mbeanServer = server;
                } catch (Exception e) {
                    m_log.error("couldNotRegisterMBean", vmId, e.toString());
                    throw new LBBException(CLASS, 101, vmId,
                        e.toString());
                }
            }
        }
    }

    /**
     * initialize the VM.
     *
     * @param id the id
     * @param group the group
     * @param config the config
     * @param program the program
     * @param qos the qos
     * @param server the server
     * @param domain the domain
     * @param appApplianceServerName the app appliance server name
     * @param clientManager the client manager
     * @param a the activation
     * @throws LBBException the LBB exception
     */
    public void initialize(String id, String group, String config, String program, int qos,
        MBeanServer server, String domain, String appApplianceServerName,
        ClientManager clientManager, Activation a) throws LBBException {
        m_id = id;
        m_group = group;
        m_config = config;
        m_program = program;
        m_clientManager = clientManager;
        m_activation = a;
        m_qos = qos;

        // Registration comes last so that the MBean name is built from the id that has just been
        // set.
        registerVMMBean(server, domain, appApplianceServerName);
    }

    /**
     * Parses the node describing this VM creating and registering itself with the given
     * MBeanServer.
     *
     * @param node the node
     * @param server the server
     * @param domain the domain
     * @param appApplianceServerName the app appliance server name
     * @param clientManager the client manager
     * @param a the activation
     * @throws LBBException the LBB exception
     */
    public void initialize(Node node, MBeanServer server, String domain,
        String appApplianceServerName, ClientManager clientManager, Activation a)
        throws LBBException {
        m_clientManager = clientManager;
        m_activation = a;
        Node nodeItem;

        // The host is cleared here and then set again by each URL added from the child elements.
        m_host = null;

        // get and process attributes
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            nodeItem = attributes.getNamedItem(ATTR_VM_ID);
            if (nodeItem != null) {
                m_id = nodeItem.getNodeValue();
            }
            nodeItem = attributes.getNamedItem(ATTR_PROGRAM);
            if (nodeItem != null) {
                m_program = nodeItem.getNodeValue();
            }
            nodeItem = attributes.getNamedItem(ATTR_GROUP);
            if (nodeItem != null) {
                m_group = nodeItem.getNodeValue();
            }
            nodeItem = attributes.getNamedItem(ATTR_CONFIG);
            if (nodeItem != null) {
                m_config = nodeItem.getNodeValue();
            }
            nodeItem = attributes.getNamedItem(ATTR_QOS);
            if (nodeItem != null) {
                // A qos value that is not numeric throws NumberFormatException, and the VM is not
                // registered.
                m_qos = Integer.parseInt(nodeItem.getNodeValue());
            }

            // get the urls
            String spec;
            Node childNode;
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                childNode = children.item(i);
                if (childNode.getNodeName().equals(ELEMENT_URL)) {
                    attributes = childNode.getAttributes();
                    if (attributes != null) {
                        nodeItem = attributes.getNamedItem(ATTR_SPEC);
                        if (nodeItem != null) {
                            spec = nodeItem.getNodeValue();
                            try {
                                addURL(spec);
                            } catch (MalformedURLException e) {
                                // A malformed spec is logged and skipped, so the VM still
                                // initializes with its remaining URLs.
                                m_log.error("malformedURL", spec, getId());
                            }
                        }
                    }
                }
            }
        }

        // Registration happens after parsing, because the id that names the MBean comes from the
        // vm-id attribute.
        registerVMMBean(server, domain, appApplianceServerName);
    }

    /**
     * Setup to stop all processing. States that may have been set prior to this call will be lost.
     */
    public void unregister() {
        if (m_vmMonitor != null) {
            // The monitor thread stops only after its current sleep, which can last up to the
            // monitor delay.
            m_vmMonitor.setActive(false);
        }
        if (m_mbeanServer != null) {
            try {
                m_mbeanServer.unregisterMBean(m_mbeanName);
            } catch (Exception e) {
                m_log.error("errorUnregisteringMBean", e.toString());
                m_log.log(LogConstants.LOG_LEVEL_DEBUG, e);
            }
        }
    }

    /**
     * Gets the id of thie vm.
     *
     * @return The ID of this VM
     */
    public String getId() {
        return m_id;
    }

    /**
     * Sets the time that this vms status was confirmed most recently.
     */
    protected void setLastUpdateTime() {
        m_lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Gets the time of the most recent update to the information about this vm.
     *
     * @return The time of most recent update
     */
    public long getLastUpdateTime() {
        return m_lastUpdateTime;
    }

    /**
     * Gets the host name of the active URL for the vm.
     *
     * @return the host
     */
    public String getHost() {
        return m_host;
    }

    /**
     * Sets the ID for this vm. ID is unique for the organized set of vms of which this vm is a
     * member.
     *
     * @param id ID to give the vm
     */
    public void setId(String id) {
        m_id = id;
    }

    /**
     * Gets the quality of service level for this vm.
     *
     * @return Quality of service level
     */
    public int getQos() {
        return m_qos;
    }

    /**
     * Sets the quality of service level for this vm.
     *
     * @param qos Quality of service level to give this vm
     */
    public void setQos(int qos) {
        m_qos = qos;
    }

    /**
     * Gets the name of the configuration used to start this vm.
     *
     * @return The configuration used to start the VM
     */
    public String getConfig() {
        return m_config;
    }

    /**
     * Sets the name of the configuration used to start this vm.
     *
     * @param config Name of the configuration used to start this VM
     */
    public void setConfig(String config) {
        m_config = config;
    }

    /** {@inheritDoc} */
    public String getGroup() {
        return m_group;
    }

    /**
     * Sets the group to which this vm belongs.
     *
     * @param group group to give to this vm.
     */
    public void setGroup(String group) {
        m_group = group;
    }

    /** {@inheritDoc} */
    public String getProgram() {
        return m_program;
    }

    /**
     * Sets the command used to launch the vm.
     *
     * @param program program to give to this vm
     */
    public void setProgram(String program) {
        m_program = program;
    }

    /**
     * Returns the first url for this vm with a specific protocol as its protocol or null if there is
     * not a protocol of that type defined.
     *
     * @param protocol Name of the protocol
     * @return First URL for the VM matching that protocol or null
     */
    public URL getURLByProtocol(String protocol) {
        Iterator it = m_urls.values().iterator();
        URL url = null;
        // Returns null when no URLs exist. Since the URLs are kept in a HashMap, "first" means
        // first in the map's iteration order, not the order in which they were added.
        boolean exitWhile = !it.hasNext();

        while (!exitWhile) {
            url = (URL) it.next();
            if (url.getProtocol().equals(protocol)) {
                exitWhile = true;
            } else {
                if (!it.hasNext())
                    exitWhile = true;
                // url is reset on each miss so that the loop ends with null when no URL matches
                // the protocol.
                url = null;
            }
        }
        return url;
    }

    /**
     * Returns a collection of urls for this vm.
     *
     * @return Collection of URLs
     */
    public Collection getURLs() {
        Collection urls = null;
        if (m_urls != null) {
            urls = m_urls.values();
        }
        return urls;
    }

    /**
     * Returns the specs of the urls for this vm.
     *
     * @return Array of URL strings
     */
    public String[] getURLStrings() {
        String[] strings = null;
        Set keys = m_urls.keySet();
        Iterator it = keys.iterator();
        strings = new String[keys.size()];
        int i = 0;
        while (it.hasNext()) {
            strings[i] = it.next().toString();
            i++;
        }
        return strings;
    }

    /**
     * Add a URL to this vm configuration.
     *
     * @param url URL to add to this VM configuration
     */
    public void addURL(URL url) {
        // URLs are keyed by their string form, so adding the same spec twice replaces the entry,
        // and listeners are still notified both times.
        m_urls.put(url.toString(), url);
        m_log.info("urlAddedToVM", url.toString(), getId());
        fireURLMappingAdded(url);
        // The host follows the most recently added URL, not the URL actually used to connect or
        // ping.
        m_host = url.getHost();
    }

    /**
     * Add a URL to this vm configuration.
     *
     * @param spec specation for the URL to add to this vm configuration
     * @throws MalformedURLException The string is not a valid url or the special has not been
     *         defined to Java. In general if Java can parse the special then it is valid
     */
    public void addURL(String spec) throws MalformedURLException {
        try {
            addURL(new URL(spec));
        } catch (MalformedURLException e) {
            m_log.error("malformedURLSpec", spec);
            throw e;
        }
    }

    /**
     * Removes a URL from the list of potentially valid URLs for this VM. This method does not
     * guarantee that the removed URL is not being used by an existing client.
     *
     * @param spec The URL to remove
     */
    public void removeURL(String spec) {
        URL tempURL = null;
        try {
            // removeURL must be given the exact string form used as the key; any other spelling
            // finds nothing and only logs a warning.
            tempURL = (URL) m_urls.remove(spec);
            if (tempURL != null) {
                m_log.info("urlRemovedFromVM", spec, getId());
                fireURLMappingRemoved(tempURL);
            } else {
                m_log.warn("failedToUrlRemovedFromVM", spec, getId());
            }

        } catch (Throwable e) {
            m_log.warn("failedToUrlRemovedFromVM", spec, getId());
            m_log.log(LogConstants.LOG_LEVEL_WARNING, e);
            // Any failure during removal or listener notification is rethrown as
            // IllegalArgumentException.
            throw new IllegalArgumentException("unknown URL " + spec + " ,exception is "
                    + e.toString());
        }
    }

    /**
     * Gets the number of times a start attempt has been made on the VM without a successfully pinging
     * the VM.
     *
     * @return Number of unsuccessful start attempts.
     */
    public int getNumStartAttempts() {
        return m_numStartAttempts;
    }

    /**
     * Gets the number of failures for this VM.
     *
     * @return The number of failures for this VM
     */
    public int getNumFailures() {
        return m_numFailures;
    }

    /**
     * Get the configuration node for this vm. The returned node is suitable for adding to the
     * configuration document for the the lbb configuration file.
     *
     * @param doc Configuration document which this node will be added to
     * @return The dom node for the vm.
     */
    public Node getConfigurationNode(Document doc) {
        Element node = doc.createElement("vm");

        node.setAttribute(ATTR_GROUP, getGroup());
        node.setAttribute(ATTR_VM_ID, getId());
        node.setAttribute(ATTR_CONFIG, getConfig());
        node.setAttribute(ATTR_PROGRAM, getProgram());
        // The qos is written as decimal text so that initialize(Node, ...) can read it back with
        // Integer.parseInt.
        node.setAttribute(ATTR_QOS, "" + getQos());

        Collection urls = getURLs();
        if ((urls == null) || urls.isEmpty()) {
            m_log.warn("noURLSFoundForVM", getId());
        } else {
            Iterator it = urls.iterator();
            URL url;
            Element urlNode;
            while (it.hasNext()) {
                url = (URL) it.next();
                urlNode = doc.createElement(ELEMENT_URL);
                urlNode.setAttribute(ATTR_SPEC, url.toString());
                node.appendChild(urlNode);
            }
        }
        return node;
    }

    /**
     * Takes the permissible states and converts the non state value to a string which describes the
     * state.
     *
     * @param vmState current state value to be converted to String
     * @return A String describing the given vmState
     */
    public String stateToString(int vmState) {
        String retStateString = "";
        switch (vmState) {
        case STATE_DISABLED:
            retStateString = "disabled";
            break;
        case STATE_DEAD:
            retStateString = "dead";
            break;
        case STATE_DOWN:
            retStateString = "down";
            break;
        case STATE_STARTING:
            retStateString = "starting";
            break;
        case STATE_UNKNOWN:
            retStateString = "unknown";
            break;
        case STATE_RUNNING:
            retStateString = "running";
            break;
        default:
            break;
        }
        return retStateString;
    }

    /**
     * Return a descriptive string of the vm.
     *
     * @return A descriptive string of the VM
     */
    public String toString() {
        // Creating the monitor here also starts its worker thread, so printing a vm begins
        // monitoring it.
        if (m_vmMonitor == null) {
            createMonitor();
        }
        return m_vmMonitor.toString();
    }

    /**
     * Gets the mapping listeners.
     *
     * @return the listeners used when there is a mapping update to the VM.
     */
    protected Collection getMappingListeners() {
        if (m_mappingListeners == null) {
            m_mappingListeners = new ArrayList();
        }
        return m_mappingListeners;
    }

    /**
     * Adds a MappingListener to the VM.
     *
     * @param listener Mapping listener to be added to the VM.
     */
    public void addMappingListener(MappingListener listener) {
        if (getMappingListeners().add(listener) == false) {
            m_log.error("errorAddingListener", getId());
        }
    }

    /**
     * Removes a MappingListener from the VM.
     *
     * @param listener Mapping listener to be removed from the VM.
     */
    public void removeMappingListener(MappingListener listener) {
        getMappingListeners().remove(listener);
    }

    /**
     * fireConfigurationAdded - used to notify all listeners that a particular url was added.
     *
     * @param url the url
     */
    protected void fireURLMappingAdded(URL url) {
        // Listeners are notified only on an add. Removal always builds an event, even when there
        // are no listeners.
        if (getMappingListeners().size() > 0) {
            MappingEvent event = new MappingEvent();
            event.setEventType(MappingEvent.MAPPING_ADDED);
            event.setConfigSubtype(MappingEvent.URL_MAPPING);
            event.setFrom(this);
            event.setNewValue(url);

            Iterator iter = getMappingListeners().iterator();
            while (iter.hasNext()) {
                ((MappingListener) iter.next()).configurationAdded(event);
            }
        }
    }

    /**
     * fireConfigurationRemoved - used to notify all listeners that a particular url was removed.
     *
     * @param url the url
     */
    protected void fireURLMappingRemoved(URL url) {
        MappingEvent event = new MappingEvent();
        event.setEventType(MappingEvent.MAPPING_DELETED);
        event.setConfigSubtype(MappingEvent.URL_MAPPING);
        event.setFrom(this);
        event.setOldValue(url);

        Iterator iter = getMappingListeners().iterator();
        while (iter.hasNext()) {
            ((MappingListener) iter.next()).configurationDeleted(event);
        }
    }

    /** Creates the monitor under this vm's lock, unless another thread already did. */
    private synchronized void createMonitor() {
        if (m_vmMonitor == null) {
            m_vmMonitor = new VMMonitor(this);
        }
    }

    /**
     * Gets the state in which this vm is currently perceived to be in. See
     * {@link #stateToString(int)} for the state values.
     *
     * @return State of the VM.
     */
    public final int getState() {
        if (m_vmMonitor == null) {
            createMonitor();
        }
        return m_vmMonitor.getState();
    }

    /**
     * note that a failure has been detected. </br> The monitor changes the vm state to down and
     * counts the failure.</br>
     */
    public void setFailureDetected() {
        if (m_vmMonitor == null) {
            createMonitor();
        }
        m_vmMonitor.setFailureDetected();
    }

    /**
     * notifies the monitor that this vm is running. the monitor will change its vm state to
     * running.</br>
     */
    public void setRunning() {
        if (m_vmMonitor == null) {
            createMonitor();
        }
        m_vmMonitor.setRunning();
    }

    /**
     * informs the monitor that this vm has been disabled. the monitor changes its vm state to
     * disabled and stops its thread.</br>
     */
    public void disable() {
        if (m_vmMonitor == null) {
            synchronized (this) {
                if (m_vmMonitor == null) {
                    // start in the disabled state, so no monitor thread is launched
                    m_vmMonitor = new VMMonitor(this, STATE_DISABLED, STATE_DISABLED);
                }
            }
        }
        m_vmMonitor.setDisabled();
    }

    /**
     * informs the monitor that this vm has been re-enabled.
     */
    public synchronized void enable() {
        if (m_vmMonitor == null) {
            m_vmMonitor = new VMMonitor(this);
        }
        m_vmMonitor.setActive(true);
        // wait up to a second for the running state
        m_vmMonitor.setDesiredState(STATE_RUNNING, 1000);
    }

    /**
     * attempts to connect to this vm using the protocol of the given application.
     *
     * @param application the application
     * @param timeToWait the time to wait
     * @return The extablished or newly created connection
     * @throws IOException on error in making the connection.
     */
    public Connection connect(Application application, long timeToWait) throws IOException {
        Connection connection = null;

        Client client = null;
        URL url = getURLByProtocol(application.getProtocol());
        if (url == null) {
            m_log.error("noURLForProtocol", getId(), application.getProtocol());
        } else {
            client = m_clientManager.getClient(url);
            if (m_vmMonitor == null) {
                createMonitor();
            }
            // Blocks up to timeToWait for the monitor to reach running (5) before connecting. The
            // connect is attempted even if that wait timed out.
            m_vmMonitor.setDesiredState(STATE_RUNNING, timeToWait);
            if (client != null) {
                try {
                    m_log.info("attemptingConnection", url);
                    connection = client.connect(url, this);
                    // The first URL that connects becomes the default used by ping, so ping checks
                    // the same endpoint that clients are using.
                    if (m_defaultURL == null) {
                        // take the first one that works
                        m_defaultURL = url;
                    }
                } catch (IOException e) {
                    setFailureDetected();
                    // The default is dropped only when the failing URL is the default, so the next
                    // ping chooses again by protocol preference.
                    if ((m_defaultURL != null) && url.equals(m_defaultURL)) {
                        m_defaultURL = null;
                    }
                    throw e;
                }
            }
            // Marks the vm as running even when no client exists for the URL and the connection
            // returned is null.
            setRunning();
        }

        return connection;
    }

    /**
     * sends a ping message to the vm to determine if it is running and therefore ready to perform
     * work. Without a default url, a sapphire, then a sapphires, then any url is used.
     *
     * @return a boolean indicating whether or not the vm responded to the ping message and is
     *         therefore alive.
     */
    public boolean ping() {
        URL url = m_defaultURL;
        boolean pingResponse = false;
        Client client = null;
        // Preference order when there is no default: a sapphire URL, then a sapphires URL, then
        // whatever URL the map iterates first. HashMap order is unspecified, so the last choice
        // can vary.
        if (url == null) {
            url = getURLByProtocol("sapphire");
            if (url == null) {
                url = getURLByProtocol("sapphires");
            }
            if (url == null) {
                Collection urls = getURLs();
                if ((urls != null) && !urls.isEmpty()) {
                    Iterator it = urls.iterator();
                    url = (URL) it.next();
                }
            }
        }
        if (url != null) {
            client = m_clientManager.getClient(url);
            // The chosen URL is remembered as the default even if the ping fails. Only a failed
            // connect on that URL clears it.
            m_defaultURL = url;
            if (client != null) {
                pingResponse = client.ping(url.toString());
            }
        }

        return pingResponse;
    }

    /**
     * Send a request to ask the AS to start the vm
     */
    public synchronized void requestStart() {
        if (m_vmMonitor == null) {
            m_vmMonitor = new VMMonitor(this);
        }

        // start without waiting for a successful ping
        m_vmMonitor.startAndPing(0);
    }

    /**
     * Send a request to the As to stop the vm
     */
    public synchronized void requestStop() {
        // Stopping goes through the activation only. The monitor state is left unchanged and is
        // corrected by later pings.
        ActiveVM activeVM = m_activation.getActiveVM(this);

        if (activeVM == null) {
            m_log.warn("couldNotSendStopRequestToDAL", getId());
        } else {
            // send stop
            m_log.info("requestingStop", getId());
            m_activation.stop(activeVM);
        }
    }

    /**
     * This class runs a continuous loop which monitors the status of a VM. An VMMonitor
     * will be created for each VM.</br> the algorithm used: <list> <li>ensure that the vm has not
     * been disabled</li> <li>if the vm is dead, down or unknown, ping it; if the ping fails, try to
     * start it</li> <li>if the vm is starting, ping it until it is running</li> <li>if the vm is
     * running and its state has not been updated within the monitor delay, ping it again</li>
     * </list>
     *
     */
    protected class VMMonitor implements Runnable {

        /** The Constant CLASS. */
        public final String CLASS = VMMonitor.class.getName();

        /** logging for debug and serious error messages. */
        private Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();

        /** determines if this vm has been disabled. */
        private boolean m_active = true;

        /** Internal state, initially unknown. */
        private int m_state = STATE_UNKNOWN;

        /** Desired Internal state, initially running. */
        private int m_desiredState = STATE_RUNNING;

        /** parent vm. */
        private VM m_vm = null;

        /** used to signal the thread - so it can quit sleeping to change the state. */
        protected Object m_sleepLock;

        /** used to wait for the thread to signal that it changed the state. */
        protected Object m_waitLock;

        /** thread object. */
        protected volatile Thread m_workerThread;

        /** time to wait between repeated pings after a start attempt has been performed. */
        protected long m_timeToWaitBetweenPingsAfterStart = 10 * 1000;

        /**
         * Inits the worker monitor.
         *
         * @param vm the vm
         * @param state the state
         * @param desiredState the desired state
         */
        private void initialize(VM vm, int state, int desiredState) {
            m_sleepLock = new Object();
            m_waitLock = new Object();
            m_vm = vm;
            m_desiredState = desiredState;
            m_state = state;

            // only when enabled should we really launch a thread
            if (m_state != STATE_DISABLED) {
                createThread();
            }
        }

        /**
         * Constructs a new VMMonitor who controls a specific vm.
         *
         * @param vm the vm
         */
        public VMMonitor(VM vm) {
            initialize(vm, STATE_UNKNOWN, STATE_RUNNING);
        }

        /**
         * Constructs a new VMMonitor who controls a specific vm from a specific starting state.
         *
         * @param vm the vm
         * @param state the state
         * @param desiredState the desired state
         */
        public VMMonitor(VM vm, int state, int desiredState) {
            initialize(vm, state, desiredState);
        }

        /**
         * creates the monitor thread from scratch.
         */
        private void createThread() {
            m_workerThread = new Thread(this, getId() + "-" + "VMMonitor");
            // Daemon threads do not keep the JVM alive, so the monitors need no explicit shutdown
            // at exit.
            m_workerThread.setDaemon(true);
            m_workerThread.start();
            m_log.info("vmMonitorStarting", getId());
        }

        /**
         * Return a descriptive string representing the invoking object's state and other associated
         * values. The result is obtained from the resource manager.
         *
         * @return The invoking object's description
         */
        public String toString() {
            String string = null;

            string = ResourceManager.formatString(CLASS, "toString", null, stateToString(m_state),
                stateToString(m_desiredState), new Date(getLastUpdateTime()), m_numStartAttempts + "",
                m_numNotReleased + "", m_numFailures + "");

            // Falls back to a fixed English description when the resource manager has no
            // "toString" entry for this class.
            if (string == null) {
                string = "VMSTate " + stateToString(m_state) + "desired state "
                        + stateToString(m_desiredState) + " last update " + new Date(getLastUpdateTime());
            }

            return string;
        }

        /**
         * Asks the activation to start the vm and, if the request is accepted, pings the vm until
         * it is running or the duration has passed.
         *
         * @param duration the duration
         * @return whether or not we were able to start and ping the target vm
         */
        public boolean startAndPing(long duration) {
            boolean controlledReturnValue = false;
            // The count grows on every call, even when the activation refuses the start. Only
            // setRunning resets it, together with numFailures.
            m_numStartAttempts++;
            m_log.info("attemptingToStart", m_vm.getId(), getNumStartAttempts() + "");
            ActiveVM activevm = m_activation.start(m_vm);
            if (activevm != null) {
                // everything is ok, so far
                m_state = STATE_STARTING;
                setLastUpdateTime();
                controlledReturnValue = pingUntilRunning(duration);
            }
            return controlledReturnValue;
        }

        /**
         * build the loop to ensure that the vm has truly started.
         *
         * @param duration amount of time to wait for the vm to successfully ping
         * @return returns true if the vm has been successfully pinged, false otherwise
         */
        private boolean pingUntilRunning(long duration) {
            long currentTime = System.currentTimeMillis();
            boolean pingResult = false;
            long endTime = currentTime + duration;

            // Loop stops on the first successful ping or once the deadline passes. A duration of 0
            // or less skips the loop entirely, so no ping is sent and false is returned.
            while (pingResult == false && endTime > currentTime) {
                pingResult = ping();

                if (pingResult == false) {
                    // compute amount of time to actually sleep
                    long sleepTime;
                    // Sleep never overshoots the deadline. With a 10000 ms interval and 3000 ms
                    // left, the sleep is 3000 ms; with 25000 ms left it is 10000 ms.
                    if (m_timeToWaitBetweenPingsAfterStart < (endTime - currentTime)) {
                        sleepTime = m_timeToWaitBetweenPingsAfterStart;
                    } else {
                        sleepTime = (endTime - currentTime);
                    }
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                    }
                    // The remaining time is recomputed from the clock after each sleep, so an
                    // interrupted sleep only causes an earlier ping and never extends the
                    // deadline.
                    currentTime = System.currentTimeMillis();
                }
            }

            return pingResult;
        }

        /**
         * Tells whether the monitor thread is to keep running.
         *
         * @return boolean true if active
         */
        public final synchronized boolean isActive() {
            return m_active;
        }

        /**
         * a lazy change to force the thread to block on a lock object to change the desired state.
         *
         * @param newState the new state
         * @param timeToWait the time to wait
         * @return true if the state matches the desired state
         */
        public boolean setDesiredState(int newState, long timeToWait) {
            // The desired state is stored before the checks, so a request that times out still
            // leaves this target for the worker to pursue.
            m_desiredState = newState;

            if (m_state == newState) {
                // already in the desired state
                return true;
            } else if (m_desiredState == STATE_DISABLED) {
                // in this case we need to disable the vm
                setDisabled();
                return true;
            } else if (m_state == STATE_DISABLED) {
                // in this case we need to fire up the vm as it has been disabled
                m_state = STATE_UNKNOWN;
                createThread();
            }

            // block for a while until the state has changed or we time out and assume that we
            // failed
            // this is usally used to wait until ping is successful on a vm, it does double duty
            // as a marker to shift the state to enabled (not disabled)
            long timeoutTime = System.currentTimeMillis() + timeToWait;
            long currentWaitTime = timeToWait;

            // Each pass wakes the worker from its delay sleep and then waits for it to signal on
            // m_waitLock. The loop ends when the states match or the deadline passes. With no
            // worker thread running, only the timeout ends the wait.
            while (m_desiredState != m_state) {
                if (timeoutTime > System.currentTimeMillis()) {
                    synchronized (m_sleepLock) {
                        m_sleepLock.notify();
                    }
                    synchronized (m_waitLock) {
                        try {
                            // The wait uses the full original timeToWait on every pass rather than
                            // the time left, so the total wait can exceed timeToWait by up to one
                            // extra wait.
                            m_waitLock.wait(currentWaitTime);
                        } catch (InterruptedException e) {
                        }
                    }
                } else {
                    m_log.warn("timedOutChangingState", getId(), stateToString(m_state),
                        stateToString(m_desiredState));
                    break;
                }
            }

            return (m_state == m_desiredState);
        }

        /**
         * returns the current state of the vm.
         *
         * @return current state of the vm
         */
        public int getState() {
            return m_state;
        }

        /**
         * used to change the state of a worker monitor thread to shutdown or otherwise.
         *
         * @param active the new active
         */
        public synchronized void setActive(boolean active) {
            m_active = active;
        }

        /**
         * used to notify the worker monitor thread that the vm has exhibited signs of failure. this
         * forces the thread to change the vm state to DOWN.
         */
        public void setFailureDetected() {
            m_log.info("nowDown", getId());
            m_state = STATE_DOWN;
            setLastUpdateTime();
            m_numFailures++;
        }

        /**
         * used to notify the worker monitor thread that the vm is alive. this forces the state to be
         * set to running.
         */
        public void setRunning() {
            m_state = STATE_RUNNING;
            setLastUpdateTime();
            // A successful ping or connect clears both counters, so they count only consecutive
            // failures and start attempts since the vm was last seen running.
            m_numStartAttempts = 0;
            m_numFailures = 0;
            m_log.info("nowRunning", getId());
        }

        /**
         * used to notify the worker monitor thread that the vm has been disabled. this sets the
         * state to disabled and stops the monitor thread.
         */
        public synchronized void setDisabled() {
            // Both the state and the desired state are set to disabled, so setDesiredState treats
            // the vm as settled. The worker thread exits after its current sleep because m_active
            // is now false.
            m_state = STATE_DISABLED;
            m_desiredState = STATE_DISABLED;
            m_log.info("nowDisabled", getId());
            setActive(false);
        }

        /**
         * The main event loop for the thread. loops while the monitor is active, calling
         * workerSetDesiredState() and then waiting for the monitor delay or a wakeup.
         */
        public void run() {
            // m_active is read without the monitor lock that isActive and setActive use, so a
            // change made by setActive may not be seen at once by this loop. A worker that a newer
            // one replaced (the vm was disabled and enabled again) stops as well.
            while (m_active && m_workerThread == Thread.currentThread()) {
                // catch any error so we dont have a thread leak
                try {
                    // wrap in a try-oops so we don't kill the thread
                    workerSetDesiredState();
                    // Waiters in setDesiredState are woken after every worker pass, whether or not
                    // the state actually changed. They then re-check the state themselves.
                    synchronized (m_waitLock) {
                        m_waitLock.notifyAll();
                    }
                } catch (Throwable e) {
                    // ignore unknown error and log it, we must not commit software suicide
                    m_log.error("vmMonitorUnknownError", Thread.currentThread().getName(), e.toString());
                    m_log.log(LogConstants.LOG_LEVEL_ERROR, e);
                }
                // sleep until the monitor delay has passed or another thread wakes us up
                try {
                    synchronized (m_sleepLock) {
                        // The sleep ends early when setDesiredState notifies m_sleepLock.
                        // Otherwise the worker polls once per monitor delay (60000 ms by default).
                        m_sleepLock.wait(getMonitorDelay());
                    }
                } catch (InterruptedException e) {
                }
            }
            m_log.info("vmMonitorThreadStopping", getId());
        }

        /**
         * Actually controls the state of the vm based on its current state. This method is called
         * from the main run method.
         */
        private void workerSetDesiredState() {
            switch (m_state) {
            case STATE_DISABLED:
                break;
            case STATE_DEAD:
            case STATE_DOWN:
            case STATE_UNKNOWN:

                if (ping()) {
                    setRunning();
                    break;
                } else {
                    // States 1 (dead) and 0 are not counted as failures here. Only down (2) and
                    // unknown (4) record a failure before the restart attempt, so a dead vm does
                    // not raise numFailures on every pass.
                    if (m_state > STATE_DEAD) {
                        setFailureDetected();
                    }
                }

                // Reached only when the ping failed. The start request then waits up to
                // m_maxTimeWaitForStart (60000 ms by default) for a ping, and this blocks the
                // monitor thread for that long.
                startAndPing(VMImpl.this.m_maxTimeWaitForStart);
                break;

            case STATE_STARTING:
                if (ping()) {
                    setRunning();
                }
                break;

            case STATE_RUNNING:
                // A running vm is pinged again only when nothing has refreshed its update time
                // within one monitor delay. Successful connects call setRunning and so postpone
                // this ping.
                if ((System.currentTimeMillis()) > (getLastUpdateTime() + getMonitorDelay())) {
                    // If we have not updated the state for a VM within the monitor delay
                    // then try pinging the vm.
                    if (ping()) {
                        // we were able to ping again, no problem
                        setRunning();
                    } else {
                        setFailureDetected();
                    }
                }
                break;
            default:
                break;
            }
        }
    }
}
