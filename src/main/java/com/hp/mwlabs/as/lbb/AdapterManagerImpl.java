package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.lbb.Adapter;
import com.hp.mw.as.lbb.AdapterManager;
import com.hp.mw.as.lbb.LBBException;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Adapter manager configures adapters according to configuration data.
 * It also provides methods to query adapters for specific protocols and
 * to write the adapter configuration back.<br>
 * AdapterManager.getAdapter() provides access to all the configured adapters.
 *
 * The adapter-manager:=<br>
 * (adapter)+<br>
 *
 * adapter:=<br>
 * ATTR_CLASS<br>
 *   protocol+<br>
 *   property+<br>
 *
 * If no adapters are configured for the protocols sapphire, corbaloc and http,
 * default adapters are created for them.
 **/
public class AdapterManagerImpl implements AdapterManager {

    public static final String CLASS = AdapterManagerImpl.class.getName();


    public static final String ATTR_CLASS              = "class";
    public static final String ATTR_PROTOCOLS          = "protocols";
    public static final String ATTR_DEFAULT            = "default";
    public static final String ATTR_PROPERTY_NAME      = "name";
    public static final String ATTR_PROPERTY_VALUE     = "value";
    public static final String ATTR_READ_BUFFER_SIZE   = "read-buffer-size";

    public static final int DEFAULT_READ_BUFFER_SIZE   = 8192;

    public static final String PROTOCOLS_SEPERATOR     = ",";

    public static final String ELEMENT_PROTOCOL        = "protocol";
    public static final String ELEMENT_PROPERTY        = "property";

    /** MBean server */
    private MBeanServer m_mbeanServer;

    private Adapter m_defaultAdapter;

    /** MBean name */
    protected ObjectName m_mbeanName;

    /** Map - key is protocol name, value is adapter */
    private Map m_protocolToAdapterMap;

    /** Logger */
    private static Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();


    /** add an adapter for the specified protocol */
    protected void addAdapterToMap(Adapter adapter, String protocol) {
        // Protocol keys are trimmed so whitespace around names in the configuration does not
        // create separate entries; a later adapter for the same protocol replaces the earlier one.
        m_protocolToAdapterMap.put(protocol.trim(), adapter);
        m_log.info("protocolMappedToAdapter",protocol, adapter.getClass().getName());
    }


    /**
     * if a required default adapter doesn't exist, create it
     */
    private void createDefaultAdapterIfNeeded(MBeanServer mbServer,
                                              String domain, String baseName, String protocol, String adapterClassName) {
        // Looks up without falling back, because the fallback would hide that the protocol has no
        // adapter.
        if (getAdapter(protocol, false) == null) {
            m_log.info("creatingDefaultAdapter", protocol,
                        adapterClassName);
            try {
                Adapter adapter = (Adapter) Class.forName(adapterClassName).
                    newInstance();
                // Default adapters get empty properties and the default buffer size; failure only
                // logs a warning and leaves the protocol unmapped.
                adapter.initialize(new HashMap(),
                                   mbServer, domain, baseName, DEFAULT_READ_BUFFER_SIZE);
                addAdapterToMap(adapter, protocol);
            } catch (Exception e) {
                m_log.warn("errorCreatingDefaultAdapter",
                                        protocol, adapterClassName, e.toString());
            }
        }
    }

    /**
     * if required default adapters don't exist, create them
     */
    private void createDefaultAdaptersIfNeeded(MBeanServer mbServer,
        String domain, String baseName) {
        // Create basic 3 adapters required if not configured
        createDefaultAdapterIfNeeded(mbServer, domain, baseName,
            "sapphire", "com.hp.mwlabs.as.lbb.SapphireAdapter");
        createDefaultAdapterIfNeeded(mbServer, domain, baseName,
            "corbaloc", "com.hp.mwlabs.j2ee.corba.corbaloc.CorbalocToSapphireAdapter");
        createDefaultAdapterIfNeeded(mbServer, domain, baseName,
            "http", "com.hp.mwlabs.as.lbb.HTTPAdapter");

        // Set up protocols as necessary, but basically use the same adapter
        if (getAdapter("sapphires", false) == null) {
            // Maps to the sapphire adapter itself, or to the default adapter if sapphire is
            // missing, or to null if both are missing.
            m_protocolToAdapterMap.put("sapphires", getAdapter("sapphire"));
        }
        if (getAdapter("https", false) == null) {
            m_protocolToAdapterMap.put("https", getAdapter("http"));
        }

        // If not already set, set the default adapter
        if (m_defaultAdapter == null) {
            m_defaultAdapter = getAdapter("http", false);
            if (m_defaultAdapter == null) {
                m_log.critical("defaultAdapterError");
            }
        }
    }

    /** initialize */
    public boolean initialize(Node adapterCfg, MBeanServer mbServer,
                              String domain, String baseName) throws LBBException {
        // This id is the base name handed to every adapter, so their MBean names derive from the
        // manager's.
        String id = baseName + MBEAN_SUFFIX;

        // MBean name of the adapter manager
        try {
            Hashtable  props = new Hashtable();
            props.put("name", id);
            props.put("type", "adapter-manager");
            m_mbeanName = new ObjectName(domain, props);
            // Assigned only when the name builds, so a bad domain leaves the server null and
            // adapters are then initialized without MBean registration.
            m_mbeanServer = mbServer;
        } catch (Exception e) {
            m_log.error("couldNotRegisterMBean", e.getMessage());
        }

        // The map is created anew on every initialize, which drops earlier mappings without
        // destroying their adapters.
        m_protocolToAdapterMap = new HashMap();

        if (adapterCfg != null ) {
            // A root element with another name aborts initialization before any adapter is made.
            if (! adapterCfg.getNodeName().equals("adapter-manager")) {
                throw new LBBException(CLASS, 100, "adapter-manager", adapterCfg.getNodeName());
            }

            /** configure adapters */
            NodeList adapterList = null;
            try {
                adapterList = adapterCfg.getChildNodes();
                for (int i = 0; i < adapterList.getLength(); i++) {
                    // process adapter node
                    processAdapterNode(adapterList.item(i), domain, id);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new LBBException(CLASS, 101, e);
            }
        }
        // Runs even with no configuration, so the sapphire, corbaloc and http mappings exist
        // whenever their classes can be loaded.
        createDefaultAdaptersIfNeeded(mbServer, domain, id);
        return true;
    }


    /** process an adapter node */
    private void processAdapterNode(Node iNode, String domain, String baseName) {
        Class adapterClass = null;

        // Text, comment and other non-adapter child nodes are skipped.
        if (iNode.getNodeName().equals("adapter") ) {
            NamedNodeMap atts = iNode.getAttributes();
            Node bufferNode;
            // default buffer size
            int readBufferSize = DEFAULT_READ_BUFFER_SIZE;
            if (atts != null) {
                bufferNode = atts.getNamedItem(ATTR_READ_BUFFER_SIZE);
                if (bufferNode != null) {
                    try {
                        // An unparsable value falls back to the default; a parsed zero or negative
                        // value is passed on unchanged.
                        readBufferSize = Integer.parseInt(bufferNode.getNodeValue());
                    } catch (NumberFormatException e) {
                        readBufferSize = DEFAULT_READ_BUFFER_SIZE;
                    }
                }

                Node classNode = atts.getNamedItem(ATTR_CLASS);
                if (classNode != null) {
                    try {
                        adapterClass = Class.forName(classNode.getNodeValue());
                        Adapter adapt = (Adapter) adapterClass.newInstance();
                        NodeList adaptInfo = iNode.getChildNodes();
                        Map properties = new HashMap();
                        List protocols = new ArrayList();
                        // get the protocols and properties of the adapter
                        for (int i=0; i < adaptInfo.getLength(); i++) {
                            Node protNode = adaptInfo.item(i);
                            String nodeName = protNode.getNodeName();

                            // Protocols are mapped only after initialize succeeds, so an adapter
                            // that fails leaves them to the default adapters.
                            if (nodeName.equals(ELEMENT_PROTOCOL)) {
                                // get the protocols
                                protocols.add(protNode.getFirstChild().getNodeValue());
                            } else if (nodeName.equals(ELEMENT_PROPERTY)) {
                                // get the properties
                                NamedNodeMap property = protNode.getAttributes();
                                // A property element without a name or value attribute throws
                                // here, and the exception handler below drops the rest of that
                                // adapter.
                                properties.put(
                                    property.getNamedItem(ATTR_PROPERTY_NAME).getNodeValue(),
                                    property.getNamedItem(ATTR_PROPERTY_VALUE).getNodeValue()
                                );
                            }
                        }
                        // initialize the adapter with the properties
                        adapt.initialize(properties, m_mbeanServer, domain, baseName, readBufferSize);
                        for (int i = 0; i < protocols.size(); i++) {
                            addAdapterToMap(adapt, (String) protocols.get(i));
                        }

                        if (((atts.getNamedItem(ATTR_DEFAULT)) != null) &&
                            atts.getNamedItem(ATTR_DEFAULT).getNodeValue().equals("true")) {
                            m_log.info("defaultAdapter", adapterClass.getName());
                            m_defaultAdapter = adapt;
                        }
                    } catch (Exception e) {
                        // This holds the exception text, not a class name; adapterClass is null
                        // only when the class could not be loaded.
                        String className = e.toString();
                        if (adapterClass == null) {
                            m_log.warn("errorInitializingAdapter", null,
                                                    className);
                        } else {
                            m_log.warn("errorInitializingAdapter",
                                                    adapterClass.getName(), className);
                        }
                    }
                }
            }
        }
    }


    /** get protocols that adapter supports */
    private List getProtocolsForAdapter(Adapter adapt) {
        Iterator keys = m_protocolToAdapterMap.keySet().iterator();
        // list of protocols that an adapter supports
        List protocolList = new Vector();
        while (keys.hasNext()) {
            Object key = keys.next();
            Adapter adapter = (Adapter)m_protocolToAdapterMap.get(key);
            // if current adapter is the same as requested adapter
            if (adapter == adapt)
                protocolList.add(key);
        }//endWhile: iterate through hashmap

        return protocolList;
    }


    /** get Adapter list */
    private Collection getAdapters() {
        Collection adapters = new ArrayList();
        if (m_protocolToAdapterMap != null) {
            Iterator i;
            for (i = m_protocolToAdapterMap.values().iterator(); i.hasNext();) {
                Adapter next = (Adapter) i.next();
                // Removes repeats so an adapter shared by several protocols is returned once.
                if (!adapters.contains(next)) {
                    adapters.add(next);
                }
            }
            // the default adapter, also when no protocol maps to it
            if (m_defaultAdapter != null && !adapters.contains(m_defaultAdapter)) {
                adapters.add(m_defaultAdapter);
            }
            return adapters;
        } else {
            return adapters;
        }
    }


    /** get adapter node */
    public Node getAdapterNode(Document doc, Adapter adapt) {
        // attributes
        Map properties;

        // adapter element to return
        Element currNode = doc.createElement("adapter");
        currNode.setAttribute(ATTR_CLASS, adapt.getClass().getName());

        //set the buffer size
        currNode.setAttribute(ATTR_READ_BUFFER_SIZE, ""+adapt.getReadBufferSize());

        // Identity comparison; a default adapter that serves no protocol is written out too.
        if (adapt == m_defaultAdapter) {
            currNode.setAttribute(ATTR_DEFAULT, "true");
        }

        // get list of protocols that this adapter supports
        List protocols = getProtocolsForAdapter(adapt);
        if (protocols != null) {
            for (int i = 0; i < protocols.size(); i++){
                Node protocol = doc.createElement(ELEMENT_PROTOCOL);
                // Protocols are written in map iteration order, which a HashMap does not keep
                // stable.
                protocol.appendChild(doc.createTextNode(protocols.get(i).toString().trim()));
                currNode.appendChild(protocol);
            }
        }

        // get list of properties supported by adapter
        properties = adapt.getProperties();
        if( properties != null){
            Iterator i = properties.keySet().iterator();
            while( i.hasNext() ){
                Object key = i.next();
                Element property = doc.createElement("property");
                property.setAttribute(ATTR_PROPERTY_NAME, key.toString());
                // A property with a null value throws here.
                property.setAttribute(ATTR_PROPERTY_VALUE, properties.get(key).toString());
                currNode.appendChild(property);
            }
        }
        return currNode;
    }


    /** getConfigurationNode */
    public Node getConfigurationNode(Document doc) {
        Element adapters = doc.createElement("adapter-manager");
        adapters.setAttribute(ATTR_CLASS, CLASS);
        // Each adapter appears once in the output, whatever number of protocols it serves.
        for (Iterator i = getAdapters().iterator(); i.hasNext();) {
            adapters.appendChild(getAdapterNode(doc, (Adapter) i.next()));
        }
        return adapters;
    } //endM: configurationNode


    /** destroy all adapters */
    public void destroy() {
        if (m_protocolToAdapterMap != null) {
            //Walk through our list of adapters and destroy each.
             Iterator i;
             // Destroys each distinct adapter once, even when it is shared by several protocols,
             // and the default adapter also when no protocol maps to it.
             for(i = getAdapters().iterator(); i.hasNext();) {
                ((Adapter) i.next()).destroy();
           }
           return;
        } else {
            return;
        }
    }

    public Adapter getAdapter(String protocol) {
        // default is to fall back to the default adapter if not available for protocol
        return getAdapter(protocol,true);
    }

    protected Adapter getAdapter(String protocol, boolean fallbackToDefault) {
        // Throws if called before initialize, because the map does not exist yet.
        Adapter adapter = (Adapter)m_protocolToAdapterMap.get(protocol);
        if ((adapter == null) && fallbackToDefault) {
            // The fallback can still return null if no default adapter was set.
            adapter = m_defaultAdapter;
        }
        return adapter;
    }

}
