package com.hp.mw.as.lbb;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Map;

import javax.management.MBeanServer;

/**
 * In-memory representation of the configuration of the LBB system. There are 3 core objects to LBB:
 * <i>applications</i>, which contain <i>urls</i>, which each map to one or more <i>virtual machines</i>.
 */
public interface VMAppMap {
    /**
     * Used to register MBeans for this class.
     */
    String MBEAN_SUFFIX = "vmappmap";

    /**
     * Returns the default application name.
     * 
     * @return String representing the default application for this LBB system.
     */
    String getDefaultApplicationName();

    /**
     * The <code>isValidURL(String url)</code> method is used to return a valid URL.
     * 
     * @param url
     *            <code>String</code> referencing a LBB Service for the method's call to return a <code>boolean</code>
     *            value to validate the existence of the URL.
     * @return a <code>boolean</code> value confirming the URL's existence.
     */
    boolean isValidURL(String url);

    /**
     * The <code>isValidURL(URL url)</code> method is used to return a valid <code>URL</code>.
     * 
     * @param url
     *            specifies the URL for the method's call to return a <code>boolean</code> value to validate the
     *            existence of the URL.
     * @return a <code>boolean</code> value confirming the URL's existence.
     */
    boolean isValidURL(URL url);

    /**
     * The <code>saveAppServerTxt</code> method is used to state the output file, which will be saved in a text format.
     * 
     * @param file
     *            <code>String</code> a file name
     * @throws java.io.IOException
     *             if a general I/O error occurs with the file
     * @throws java.io.UnsupportedEncodingException
     *             if the original encoding in a unicode->UTF-8 conversion cannot be decoded
     */
    void saveAppServerTxt(String file) throws IOException, UnsupportedEncodingException;

    /**
     * The <code>getApplication</code> method returns the application associated the specified name.
     * 
     * @param name
     *            specifies the name of the application.
     * @return an <code>Application</code > having the specified name.
     */
    Application getApplication(String name);

    /**
     * Performs clean up operations. Typically, you would just release resources held by this object, to prepare it for
     * garbage collection.
     */
    void destroy();

    /**
     * The <code>getConfigURL</code> method returns the URL of the configuration.
     * 
     * @return <code>String</code> referencing the URL of the configuration.
     */
    String getConfigURL();

    /**
     * Sets the configuration URL for this library.
     * 
     * @param url
     *            specifies the file that holds the library's XML configuration
     */
    void setConfigURL(String url);

    /**
     * Writes the configuration data owned by this class into the associated XML file.
     * 
     * @throws LBBException
     *             if an error occurs attempting to save the file, or if an illegal configuration value is encountered.
     */
    void saveXMLFile() throws LBBException;

    /**
     * Gets the maximum number of VMs that may be used by this library.
     * 
     * @return int the maximum number of VMs.
     */
    int getMaxVMs();

    /**
     * Setter method to set maximum number of virtual machines allowed in App Server map
     * 
     * @param maxVMs
     *            max number of VMs to use.
     */
    void setMaxVMs(int maxVMs);

    /**
     * Refresh the Application data.
     * 
     * @return True if data changed
     */
    boolean refreshApplicationData();

    /**
     * Initialize the LBB library with the Activation and ClientManager used by the requests. Also, the URL
     * configuration file is read.
     * 
     * @param xmlFile
     *            the location of XML configuration file.
     * @param mbeanServer
     *            the MBeanServer configured for request.
     * @param mbeanDomain
     *            the MBeanDomain configured for registration and initialization.
     * @param mbeanName
     *            the MBeanName configured for registration and initialization.
     * @param client
     *            the <code>ClientManager</code> active for this session.
     * @param mechanism
     *            the <code>Activation</code> active for this session.
     * @return boolean True for success.
     */
    boolean initialize(String xmlFile, MBeanServer mbeanServer, String mbeanDomain, String mbeanName,
            ClientManager client, Activation mechanism);

    /**
     * Add an listener when Mapping events occur.
     * 
     * @param listener
     *            as a callback.
     */
    void addMappingListener(MappingListener listener);

    /**
     * Remove an listener when Mapping events occur.
     * 
     * @param listener
     *            to remove
     */
    void removeMappingListener(MappingListener listener);

    /**
     * Log the current state of all VMs and all Urls in the application map to the logging subsystem.
     */
    void logAllState();

    /**
     * The <code>getApplicationMap</code> method returns the application map where the URLs are bound.
     * Modifying the Map is not allowed.
     *
     * @return the application map 
     */
    Map getApplicationMap();

    /**
     * The <code>getURLToVMMap</code> method returns the URL to VM map.
     * Modifying the Map is not allowed.
     *
     * @return URL to VM map 
     */
    Map getURLToVMMap();

    /**
     * The <code>getVMMap</code> method returns the VM map.
     * Modifying the Map is not allowed.
     *
     * @return VM map 
     */
    Map getVMMap();

    /**
     * Set the value for VM class for this map.
     *
     * @param className
     *            class name for the VM class
     */
    void setVMClass(String className);

    /**
     * Set the value for Application class for this map.
     *
     * @param className
     *            class name for the Application class
     */
    void setApplicationClass(String className);
}
