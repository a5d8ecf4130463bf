package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.Container;
import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.lbb.Activation;
import com.hp.mw.as.lbb.AdapterManager;
import com.hp.mw.as.lbb.Algorithm;
import com.hp.mw.as.lbb.Chooser;
import com.hp.mw.as.lbb.ClientManager;
import com.hp.mw.as.lbb.LBBException;
import com.hp.mw.as.lbb.VMAppMap;
import com.hp.mw.common.license.LicenseManager;
import com.hp.mw.common.util.SEA;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationModifier;
import com.hp.mw.csf.Destroyable;
import com.hp.mw.csf.Initializable;
import com.hp.mw.csf.Reconfigurable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.Startable;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This file contains the implementation of the CSF Element for the
 * hpaslbb service.
 */
public class LBB implements Container, Service, Initializable,Destroyable,Startable,Reconfigurable {
    public static final String CLASS = LBB.class.getName();

    public static final String DOCUMENT_NAME = "lbb-service";         /*i18n*/
    public static final String ATTR_URL = "url";                      /*i18n*/

    public static final String ELEMENT_LICENSE = "license";           /*i18n*/
    public static final String ELEMENT_ACTIVATION = "activation";     /*i18n*/
    public static final String ELEMENT_CHOOSER = "chooser";           /*i18n*/
    public static final String ATTR_PORT = "port";                    /*i18n*/
    public static final String ATTR_CLASS = "class";                  /*i18n*/
    public static final String ATTR_FACTORY_CLASS = "factory-class";  /*i18n*/
    public static final String ATTR_PING_FREQUENCY = "ping-frequency";/*i18n*/
    public static final String ELEMENT_VM_APP_MAP = "vm-app-map";     /*i18n*/
    public static final String ELEMENT_APPLICATION = "application";   /*i18n*/
    public static final String ELEMENT_VM = "vm";                     /*i18n*/
    public static final String ELEMENT_VM_AVAILABILITY_MANAGER = "vm-availability-manager"; /*i18n*/

    public static final String LBB_TYPE = "Load Balance Broker Service";     /*i18n*/
    public static final String MAX_VM_KEY_NAME = "com.hp.max";        /*i18n*/

    private static final Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();

    private static final String DEFAULT_VMAPPMAP_URL = "lbb-vmappmap-data.xml"; /*i18n*/
    private static final String DEFAULT_LICENSE_URL = "hpaslbb.lic"; /*i18n*/

    private URL m_licenseURL;
    private Properties m_license;
    private int m_maxVMs;
    Algorithm m_algorithm;
    Activation m_activation;
    AdapterManager m_adapterManager;
    Chooser m_chooser;
    ServiceContext m_context;
    ClientManager m_clientManager;
    VMAppMap m_vmAppMap;
    private Configuration m_config;
    String m_relativePathPrefix = null;
    private Map m_configAttrs;

    public LBB() {
    }

    public void logAllState() {
        m_vmAppMap.logAllState();
    }

    public URL getLicenseURL() {
        return m_licenseURL;
    }

    public int getMaxVMs() {
        return m_maxVMs;
    }

    public void setLicenseURL(URL url) {
        m_licenseURL = url;

        /* Read the license */
        readLicenseValues();

        /* Reset the maxVMs from the license value */
        if (m_vmAppMap != null && m_maxVMs != m_vmAppMap.getMaxVMs()) {
            m_vmAppMap.setMaxVMs(m_maxVMs);
            // flush and reload the mapping of VMs and applications
            m_vmAppMap.refreshApplicationData();
        }
    }

    private final Map getConfigAttributes()
    {
        return m_configAttrs;
    }

    /**
     * Writes the current configuration data back into the service configuration.
     */
    public void saveLBBConfig() throws ConfigurationException
    {
        /* Create the XML document */
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            final Document document = factory.newDocumentBuilder().newDocument();

            /* Create the "skeleton" document */
            Element service = document.createElement(DOCUMENT_NAME);

            // get all attributes from the configuration and then set them
            Map configAttrs = getConfigAttributes();
            // Root attributes read in loadXMLFile are written back unchanged so a save preserves
            // them.
            if (configAttrs != null && !configAttrs.isEmpty()) {
                Set keys = configAttrs.keySet();
                Iterator iter = keys.iterator();
                String key;
                while (iter.hasNext()) {
                    key = (String) iter.next();
                    service.setAttribute(key, (String) configAttrs.get(key));
                }
            }
            document.appendChild(service);

            // A license element is written only when a URL is known; on reload a missing element
            // means the default license file.
            if (m_licenseURL != null) {
                Element licenseElement = document.createElement(ELEMENT_LICENSE);
                licenseElement.setAttribute(ATTR_URL, m_licenseURL.toString());
                service.appendChild(licenseElement);
            }

            // add an element for the activation
            Element activation = document.createElement(ELEMENT_ACTIVATION);
            activation.setAttribute(ATTR_CLASS, m_activation.getClass().getName());
            // The port is written as decimal text so parseActivationConfiguration can read it back
            // with Integer.parseInt.
            activation.setAttribute(ATTR_PORT, "" + m_activation.getPort());   /*i18n*/
            service.appendChild(activation);

            // add an element for the algorithm
            service.appendChild(m_algorithm.getConfigurationNode(document));

            // add an element for the chooser
            Element chooser = document.createElement(ELEMENT_CHOOSER);
            chooser.setAttribute(ATTR_CLASS, m_chooser.getClass().getName());
            service.appendChild(chooser);

            // add an element for the vm app map
            Element vmAppMap = document.createElement(ELEMENT_VM_APP_MAP);
            vmAppMap.setAttribute(ATTR_CLASS, m_vmAppMap.getClass().getName());
            vmAppMap.setAttribute(ATTR_URL, m_vmAppMap.getConfigURL());
            service.appendChild(vmAppMap);

            // add an element for the adapter manager
            service.appendChild(m_adapterManager.getConfigurationNode(document));

            // add an element for the client manager
            service.appendChild(m_clientManager.getConfigurationNode(document));

            // set the new Document in the configuration
            m_context.modifyConfiguration(new ConfigurationModifier() {
                public boolean modifyConfiguration(Configuration config) throws ConfigurationException {
                    config.setDocument(document);
                    return true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            throw new ConfigurationException(CLASS, 102, e);     /*i18n*/
        }
    }


    protected final void loadXMLFile(Document document) throws ConfigurationException
    {
        try {
            /* Extract our root node... */
            Node rootNode = document.getDocumentElement();

            if (!rootNode.getNodeName().equals(DOCUMENT_NAME))
                throw new ConfigurationException(CLASS, 100, DOCUMENT_NAME, rootNode.getNodeName());

            // get attributes from the root node
            m_configAttrs = new HashMap();
            NamedNodeMap attributes = rootNode.getAttributes();
            if (attributes != null) {
                for (int i = 0; i < attributes.getLength(); i++) {

                    Node attribute = attributes.item(i);
                    // store the attribute to a map
                    m_configAttrs.put(attribute.getNodeName(), attribute.getNodeValue());
                }
            }

            /* Parse the client-manager element. */
            parseClientManagerConfiguration(document);

            /* Parse the activation element. */
            parseActivationConfiguration(document);

            /* Parse the license element. */
            parseLicenseConfiguration(document);

            /* Parse the VM-to-application map. */
            parseVMAppMapConfiguration(document);

            /* Parse the adapter-manager element. */
            parseAdapterManagerConfiguration(document);

            /* Parse the algorithm element. */
            Node algorithmNode = parseAlgorithmConfiguration(document);

            /* Parse the chooser element. */
            parseChooserConfiguration(document);

            /* Pass the initialization of the algorithm on to the chosen algorithm. */
            m_algorithm.initialize(
                algorithmNode,
                m_context.getAgent(),
                m_context.getKernel().getEmbeddorName(),
                m_context.getFullName(),
                m_chooser,
                m_vmAppMap,
                m_activation,
                m_adapterManager,
                m_clientManager
            );

        }
        catch (ConfigurationException ce) {
            throw ce;
        }
        catch (Exception e) {
            throw new ConfigurationException(CLASS, 101, e);     /*i18n*/
        }
    }

    /**
     * This method looks for a license tag and tries to read the license
     * from the path found there.
     * @param document The document to parse.
     * @return True if the license was read properly; False otherwise.
     */
    private final boolean parseLicenseConfiguration(Document document) {
        boolean success = true;

        URL licUrl = null;

        try {
            NodeList licNodes = document.getElementsByTagName(ELEMENT_LICENSE);
            if (licNodes != null && licNodes.getLength() > 0) {
                Node licNode = licNodes.item(0);
                NamedNodeMap licMap = licNode.getAttributes();
                if (licMap != null) {
                    Node urlNode = licMap.getNamedItem(ATTR_URL);
                    if (urlNode != null) {
                        String url = urlNode.getNodeValue();

                        // is it a relative URL?
                        if (isRelative(url)) {
                            url = m_relativePathPrefix + url;
                        }

                        licUrl = new URL(url);
                    }
                }
            } else {
                // default the url
                licUrl = new URL(m_relativePathPrefix + DEFAULT_LICENSE_URL);
            }

            // Reached even with a null URL so the VM limit is always recomputed.
            setLicenseURL(licUrl);


        } catch (Throwable ex) {
            m_log.error("parseLicenseConfigurationError", ex.toString());       /*i18n*/
            success = false;
        }

        return success;
    }

    /**
     * This method looks for the activation tag and reads in the
     * class and port for the activation object.
     * @param document The document to parse.
     * @return True if the activation was created successfully; False otherwise.
     */
    private final boolean parseActivationConfiguration(Document document) {
        boolean success = true;
        try {
            NodeList activationNodes = document.getElementsByTagName(ELEMENT_ACTIVATION);
            if (activationNodes != null && activationNodes.getLength() > 0) {
                Node activationNode = activationNodes.item(0);
                NamedNodeMap activationMap = activationNode.getAttributes();
                if (activationMap != null) {
                    Node activationClassNode = activationMap.getNamedItem(ATTR_CLASS);
                    if (activationClassNode != null) {
                        m_activation = (Activation)Class.forName(
                            activationClassNode.getNodeValue()
                        ).newInstance();
                        m_activation.initialize();
                    } else if (m_activation == null) {
                        // without a class the default activation is made here, so that it takes
                        // the port below
                        m_activation = new HTTPActivationImpl();
                        m_activation.initialize();
                        success = false;
                    }

                    Node activationPortNode = activationMap.getNamedItem(ATTR_PORT);
                    if (activationPortNode != null) {
                        // Runs after the activation is created, so the port is applied to it.
                        setActivationPort(Integer.parseInt(activationPortNode.getNodeValue()));
                    }
                }
            }
        } catch (Throwable ex) {
            m_log.error("parseActivationConfigurationError", ex.toString());       /*i18n*/
            success = false;
        }


        // No activation element, or an unloadable activation class, falls back to the HTTP
        // implementation and reports false; note that a port given alongside a failed class is
        // lost because the exception skips setActivationPort.
        if (m_activation == null) {
            m_activation = new HTTPActivationImpl();
            m_activation.initialize();
            success = false;
        }

        return success;
    }

    /**
     * This method looks for the algorithm tag and reads in the
     * class for the algorithm object.
     * @param document The document to parse.
     * @return The DOM node of the algorithm element in the doc, if any.
     */
    private final Node parseAlgorithmConfiguration(Document document) {

        boolean success = true;
        Node algorithmNode = null;

        try {
            NodeList algNodes = document.getElementsByTagName("algorithm");
            if (algNodes != null && algNodes.getLength() > 0) {
                algorithmNode = algNodes.item(0);
                NamedNodeMap algMap = algorithmNode.getAttributes();
                if (algMap != null) {
                    Node algClassNode = algMap.getNamedItem(ATTR_CLASS);
                    if (algClassNode != null) {
                        m_algorithm = (Algorithm)Class.forName(
                            algClassNode.getNodeValue()
                        ).newInstance();
                    }
                }
            }
        } catch (Throwable ex) {
            m_log.error("parseAlgorithmConfigurationError", ex.toString());       /*i18n*/
            success = false;
        }

        // Without a usable algorithm class the default implementation is used; the element node,
        // possibly null, is still returned for initialize.
        if (m_algorithm == null) {
            m_algorithm = new AlgorithmImpl();
            success = false;
        }

        return algorithmNode;
    }

    /**
     * This method looks for the chooser tag and reads in the
     * class for the chooser object.
     * @param document The document to parse.
     * @return True if the chooser was created successfully; False otherwise.
     */
    private final boolean parseChooserConfiguration(Document document) {
        boolean success = true;

        try {
            NodeList chooserNodes = document.getElementsByTagName(ELEMENT_CHOOSER);
            if (chooserNodes != null && chooserNodes.getLength() > 0) {
                Node chooserNode = chooserNodes.item(0);
                NamedNodeMap chooserMap = chooserNode.getAttributes();
                if (chooserMap != null) {
                    Node chooserClassNode = chooserMap.getNamedItem(ATTR_CLASS);
                    if (chooserClassNode != null) {
                        m_chooser = (Chooser)Class.forName(
                            chooserClassNode.getNodeValue()
                        ).newInstance();
                    }
                }
            }

        } catch (Throwable ex) {
            m_log.error("parseChooserConfigurationError", ex.toString());       /*i18n*/
            success = false;
        }


        // Falls back to round-robin choosing when no chooser class is configured or it cannot be
        // loaded.
        if (m_chooser == null) {
            m_chooser = new RoundRobinChooser();
            success = false;
        }

        return success;
    }

    /**
     * This method looks for the adapter tag and reads in the
     * class for the adapter object.
     * @param document The document to parse.
     * @return True if the adapter manager was created successfully; False otherwise.
     */
    private final boolean parseAdapterManagerConfiguration(Document document) {
        boolean success = true;
        Node configNode = null;

        try {
            NodeList adapterManagerNodes = document.getElementsByTagName("adapter-manager");
            if (adapterManagerNodes != null && adapterManagerNodes.getLength() > 0) {
                configNode = adapterManagerNodes.item(0);
                NamedNodeMap adapterManagerMap = configNode.getAttributes();
                if (adapterManagerMap != null) {
                    Node adapterManagerClassNode = adapterManagerMap.getNamedItem(ATTR_CLASS);
                    if (adapterManagerClassNode != null) {
                        m_adapterManager = (AdapterManager)Class.forName(
                            adapterManagerClassNode.getNodeValue()
                        ).newInstance();
                    }
                }
            }

        } catch (Throwable ex) {
            m_log.error("parseAdapterManagerConfigurationError", ex.toString());       /*i18n*/
            success = false;
        }


        // The default adapter manager is used when none is configured; initialize is still called
        // with configNode, which may be null.
        if (m_adapterManager == null) {
            m_adapterManager = new AdapterManagerImpl();
            success = false;
        }

        try {
            m_adapterManager.initialize(configNode, m_context.getAgent(), m_context.getKernel().getEmbeddorName(),
                        m_context.getFullName());
        } catch (LBBException ex) {
            m_log.error("parseAdapterManagerConfigurationError", ex.toString());
            success = false;
        }

        return success;
    }

    /**
     * This method looks for the client-manager tag and reads in the
     * class for the client manager object.
     * @param document The document to parse.
     * @return True if the client manager was created successfully; False otherwise.
     */
    private final boolean parseClientManagerConfiguration(Document document) {
        boolean success = true;
        Node configNode = null;

        try {
            NodeList clientManagerNodes = document.getElementsByTagName("client-manager");
            if (clientManagerNodes != null && clientManagerNodes.getLength() > 0) {
                configNode = clientManagerNodes.item(0);
                NamedNodeMap clientManagerMap = configNode.getAttributes();
                if (clientManagerMap != null) {
                    Node clientManagerClassNode = clientManagerMap.getNamedItem(ATTR_CLASS);
                    if (clientManagerClassNode != null) {
                        m_clientManager = (ClientManager)Class.forName(
                            clientManagerClassNode.getNodeValue()
                        ).newInstance();
                    }
                }
            }

        } catch (Throwable ex) {
            m_log.error("parseClientManagerConfigurationError", ex.toString());       /*i18n*/
            success = false;
        }


        // The default client manager is used when none is configured; it is initialized even if
        // configNode is null.
        if (m_clientManager == null) {
            m_clientManager = new ClientManagerImpl();
            success = false;
        }

        try {
            m_clientManager.initialize(configNode, m_context.getAgent(), m_context.getKernel().getEmbeddorName(),
                        m_context.getFullName());
        } catch (LBBException ex) {
            m_log.error("parseClientManagerConfigurationError", ex.toString());
            success = false;
        }

        return success;
    }

    /**
     * This method looks for the vm-app-map tag and reads in the
     * URL and class for the vm-app-map object.
     * @param document The document to parse.
     * @return True if the vm-app-map was created successfully; False otherwise.
     */
    private final boolean parseVMAppMapConfiguration(Document document) {
        boolean success = true;

        String url = null;

        String vmClass = null;
        String appClass = null;

        m_log.info("maxVMsInformation", new Integer(m_maxVMs));                    /*i18n*/

        try {

            // Only the first vm and application elements are read, anywhere in the document; a
            // null class is passed on if absent.
            NodeList vmNodes = document.getElementsByTagName(ELEMENT_VM);
            if (vmNodes != null) {
                Node vmNode = vmNodes.item(0);
                if (vmNode != null) {
                    NamedNodeMap vmMap = vmNode.getAttributes();
                    if (vmMap != null) {
                        Node vmClassNode = vmMap.getNamedItem(ATTR_CLASS);
                        if (vmClassNode != null) {
                            vmClass = vmClassNode.getNodeValue();
                        }
                    }
                }
            }

        } catch (Throwable ex) {
            m_log.error("parseVMAppMapConfigurationError", "vm", ex.toString());       /*i18n*/
        }


        try {

            NodeList appNodes = document.getElementsByTagName(ELEMENT_APPLICATION);
            if (appNodes != null) {
                Node appNode = appNodes.item(0);
                if (appNode != null) {
                    NamedNodeMap appMap = appNode.getAttributes();
                    if (appMap != null) {
                        Node appClassNode = appMap.getNamedItem(ATTR_CLASS);
                        if (appClassNode != null) {
                            appClass = appClassNode.getNodeValue();
                        }
                    }
                }
            }

        } catch (Throwable ex) {
            m_log.error("parseVMAppMapConfigurationError", "application", ex.toString());       /*i18n*/
        }

        try {

            NodeList vmAppMapNodes = document.getElementsByTagName(ELEMENT_VM_APP_MAP);
            if (vmAppMapNodes != null && vmAppMapNodes.getLength() > 0) {
                Node vmAppMapNode = vmAppMapNodes.item(0);
                NamedNodeMap vmAppMapMap = vmAppMapNode.getAttributes();
                if (vmAppMapMap != null) {

                    Node vmAppMapClassNode = vmAppMapMap.getNamedItem(ATTR_CLASS);
                    if (vmAppMapClassNode != null) {
                        m_vmAppMap = (VMAppMap)Class.forName(
                            vmAppMapClassNode.getNodeValue()
                        ).newInstance();
                    }

                    Node vmAppMapUrlNode = vmAppMapMap.getNamedItem(ATTR_URL);
                    if (vmAppMapUrlNode != null) {
                        url = vmAppMapUrlNode.getNodeValue();

                        // is it a relative URL?
                        if (isRelative(url)) {
                            url = m_relativePathPrefix + url;
                        }
                    }
                }
            }

            if (m_vmAppMap == null) {
                m_vmAppMap = new VMAppMapImpl();
            }

            // Without a url attribute the map data defaults to the standard file beside the
            // configuration document.
            if (url == null) {
                // default the url
                url = m_relativePathPrefix + DEFAULT_VMAPPMAP_URL;
            }

            m_vmAppMap.setVMClass(vmClass);
            m_vmAppMap.setApplicationClass(appClass);
            // The VM and application classes and the licensed limit must be set before initialize
            // loads the map data.
            m_vmAppMap.setMaxVMs(m_maxVMs);
            // The result reflects only the map's own initialize, not the earlier vm and
            // application lookups.
            success = m_vmAppMap.initialize(url,
                                            m_context.getAgent(),
                                            m_context.getKernel().getEmbeddorName(),
                                            m_context.getFullName(),
                                            m_clientManager,
                                            m_activation);
        } catch (Throwable ex) {
            m_log.error("parseVMAppMapConfigurationError", ELEMENT_VM_APP_MAP, ex.toString());       /*i18n*/
            success = false;
        }

        return success;
    }

    /**
     * Resets the license and always assigns m_maxVMs, falling back to 2 when there is no URL, no
     * key, a value below 1 or an unparseable value; an IOException also leaves 2.
     */
    private final boolean readLicenseValues() {
        boolean success = true;
        m_license = null;
        int maxVMs = 2;
        if (m_licenseURL != null) {
            try {
                m_license = LicenseManager.getLicenseValues(
                            SEA.DEFAULT_KEY,
                            m_licenseURL);

                // get the max VM value from the license
                String maxVMStr = m_license.getProperty(MAX_VM_KEY_NAME);
                if (maxVMStr != null) {
                    try {
                        maxVMs = Integer.parseInt(maxVMStr);
                        if (maxVMs < 1) {
                            // maxVMs must be greater than zero
                            m_log.error("invalidMaxVMsInLicenseError", new Integer(maxVMs), m_licenseURL);   /*i18n*/
                            // A license value of 0 or -5 is logged and replaced by 2, so m_maxVMs
                            // is always at least 1.
                            maxVMs = 2;
                        }
                    } catch (NumberFormatException nfe) {
                        // license has an illegal format for maxVMs
                        m_log.error("invalidMaxVMsInLicenseError", maxVMStr, m_licenseURL);             /*i18n*/
                    }
                } else {
                    // no maxVMs specified in the license so default it to two
                    m_log.warn("noMaxVMsInLicenseWarning", m_licenseURL);                       /*i18n*/
                }
            } catch (IOException ex) {
                m_log.error("readLicenseFileError", m_licenseURL, ex.toString());       /*i18n*/
                success = false;
            }
        } else {
            // no license value
            m_log.warn("noLicenseFileWarning");                               /*i18n*/
            success = false;
        }

        // set the return max value into the member fields
        m_maxVMs = maxVMs;

        return success;
    }

    /**
     * A URL is relative only if it starts with neither slash nor backslash and contains no colon;
     * "data/x.xml" is relative, "file:/x" and "C:\x" are not.
     */
    private final boolean isRelative(String url)
    {
        boolean result = false;
        if ( !(
                      url.startsWith("/") ||
                      url.startsWith("\\") ||
                      (url.indexOf(":") != -1) )
           )
            result = true;

        return result;
    }

    /*
     * Service Interface
     *
     */

    public void setServiceContext(ServiceContext serviceContext) throws ServiceException
    {
        m_context = serviceContext;
    }

    public void initializeService() throws ServiceException
    {
        /* Get a copy of the configuration. */
        try {
            /* Pull the Configuration object. */
            synchronized(m_context) {
                m_config = m_context.cloneConfiguration();
            }
        } catch (ConfigurationException ce) {
            // without its configuration the service cannot be set up
            throw new ServiceException(CLASS, 101, ce, CLASS);
        }

        String fullName = m_context.getFullName();

        // get the base (relative path prefix) from the URL of the doc
        String urlString = m_config.getURL().toString();
        // Keeps everything up to and including the last slash, so "file:/opt/cfg/lbb.xml" gives
        // "file:/opt/cfg/"; relative license and map URLs are appended to this prefix.
        m_relativePathPrefix = urlString.substring(0, urlString.lastIndexOf('/') + 1);

        /* Parse the configuration data and set up the broker. */
        loadXMLFile(m_config.getDocument());

        /* Register this LBB MBean. */
        try {
            // Registered only after loadXMLFile succeeds; a registration failure is logged and
            // does not fail the service.
            addMBean(
                     this,
                     LBB_TYPE,
                     fullName,
                     "");
        }
        catch (Exception e) {
            m_log.error("errorCreatingMBeans", e.toString());
        }
    }

    public void startService() throws ServiceException
    {

    }

    public int getActivationPort()
    {
        return m_activation.getPort();
    }

    public void setActivationPort(int port)
    {
        m_activation.setPort(port);
    }

    public void destroyService() throws ServiceException
    {
        // Components are destroyed and cleared in this order, the map first since it was given the
        // client manager and activation; the MBeans are unregistered last.
        try {
            if (m_vmAppMap != null) {
                m_vmAppMap.destroy();
                m_vmAppMap = null;
            }
            if (m_clientManager != null) {
                m_clientManager.destroy();
                m_clientManager = null;
            }
            if (m_adapterManager != null) {
                m_adapterManager.destroy();
                m_adapterManager = null;
            }
            if (m_activation != null) {
                m_activation.destroy();
                m_activation = null;
            }
            if (m_algorithm != null) {
                m_algorithm.destroy();
                m_algorithm = null;
            }


            /* Unregister the LBB MBeans (if any). */
            m_context.getAgent().unregisterMBeans();

        } catch (Throwable t) {
            throw new ServiceException(CLASS, 105, t, CLASS);
        }
    }

    public void reconfigureService() throws ServiceException
    {

    }

    public boolean processRequest(RequestContext rc, ResponseContext rsp) {
        return m_algorithm.processRequest(rc, rsp);
    }

    protected final void addMBean(Object mBean, String type, String parentName, String mbeanName) throws MBeanException, MalformedObjectNameException, NotCompliantMBeanException, InstanceAlreadyExistsException
    {
        ExtendedModelMBean emb = new ExtendedModelMBean(mBean);
        // The name is built from the embeddor and parent names and the type; mbeanName is not
        // used.
        ObjectName objectName = ExtendedModelMBean.createName(m_context.getKernel().getEmbeddorName(), parentName, type, null);
        m_context.getAgent().registerMBean(emb, objectName);
    }
}
