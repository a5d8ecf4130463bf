/*
 * Holds one application's settings (context path, protocol, QoS level, and the session affinity
 * and host resolution flags) together with the VMs that serve it, keyed by VM id. It is set up
 * either from explicit values or from an application config element, whose vm-ref children are
 * looked up in a map of known VMs. Either way it then registers itself, when an MBean server is
 * given, as an MBean named after its context path, and it refuses a name that is already
 * registered. getConfigurationNode writes the same element shape back, and unregister removes the
 * MBean. Each initialize replaces the VM map, and addVM and removeVM change it afterwards.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.lbb.Application;
import com.hp.mw.as.lbb.LBBException;
import com.hp.mw.as.lbb.VM;
import com.hp.mw.common.util.ResourceManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
The application class contains the collection of vm's that serve
the requests for a given application, context path.
*/
public class ApplicationImpl implements Application
{
    public ApplicationImpl()
    {
        super();
    }
    /**
     * Setup from explicit values: a null protocol falls back to a fixed default name, and the VM
     * map starts empty, to be filled through addVM.
     */
    public void initialize(String contextPath, 
                           String protocol, 
                           int qosLevel, 
                           boolean useSessionAffinity,
                           boolean requireHostResolution,
                           MBeanServer mbeanServer,
                           String domainName,
                           String balancerMBeanType)
        throws LBBException
    {
        m_contextPath = contextPath;
        m_qosLevel = qosLevel;
        m_useSessionAffinity = useSessionAffinity;
        m_resolveHost = requireHostResolution;
        m_vms = new HashMap();
        
        if (protocol != null)
            m_protocol = protocol;
        else
            m_protocol = "sapphire";
        
        // Registration runs after all fields are set; any LBBException it throws propagates out of
        // initialize.
        registerApplicationMBean(mbeanServer, domainName, balancerMBeanType);            
        
    }
    
    /**
     * Skipped when no MBean server is given, which leaves m_mbeanServer null so unregister does
     * nothing. The instance name embeds the context path, so "/shop" gives application[/shop]. A
     * name that is already registered fails with code 106 instead of being replaced, and errors
     * from name creation or registration fail with code 107.
     */
    protected void registerApplicationMBean(MBeanServer mbeanServer,
                                            String domainName,
                                            String balancerMBeanType)
        throws LBBException
    {
        if (mbeanServer == null)
            return;
        
        String contextPath = getContextPath();
        String instanceName = "application" + "[" + contextPath + "]";
        
        // Stored before the name is built, so the field stays set even if creation or registration
        // below throws.
        m_mbeanServer = mbeanServer;
        
        try
        {
            m_mbeanName = ExtendedModelMBean.createName(domainName, balancerMBeanType, 
                                                        instanceName, "application", null);
        }
        catch (Exception e)
        {
            m_log.error("couldNotRegisterMBean", contextPath, e.getMessage());
            throw new LBBException(CLASS, 107, contextPath, e.getMessage());
        }
        
        if (mbeanServer.isRegistered(m_mbeanName))
        {
            m_log.error("alreadyRegistered", contextPath);
            throw new LBBException(CLASS, 106, contextPath);
        }
        
        try
        {
            mbeanServer.registerMBean(new ExtendedModelMBean(this), 
                                      m_mbeanName );
            m_mbeanServer = mbeanServer;
        }
        catch (Exception e)
        {
            m_log.error("couldNotRegisterMBean", contextPath, e.getMessage());
            throw new LBBException(CLASS, 107, contextPath, e.getMessage());
        }
    }
    
    public Collection getVMs()
    {
        // This is the map's live values view, so later addVM and removeVM calls show through it.
        return m_vms.values();
    }
    
    /**
     * Ids come out in the HashMap's iteration order, which is not fixed; the array length equals
     * the VM count.
     */
    public String[] getAllVMIds()
    {
        Collection vms = getVMs();
        int i=0;
        String[] ids = new String[vms.size()];
        for (Iterator iter = vms.iterator() ; iter.hasNext(); i++ )
            ids[i] = ((VM)iter.next()).getId();
        return ids;
    }
    
    public String getContextPath()
    {
        return m_contextPath;
    }
    
    public void setContextPath(String path)
    {
        m_contextPath = path;
    }
    
    public String getProtocol()
    {
        return m_protocol;
    }
    
    public void setProtocol(String protocol)
    {
        m_protocol = protocol;
    }
    
    public boolean isRequireHostResolution()
    {
        return m_resolveHost;
    }
    
    public void setRequireHostResolution(boolean resolve)
    {
        m_resolveHost = resolve;
    }
    
    /**
     * Setup from a config element. Each attribute is optional and a missing one keeps the field's
     * current value, except that protocol gets a fixed default name and the QoS level, reset
     * first, stays at QOS_LEVEL_NONE.
     */
    public void initialize(Node appNode, 
                           Map vms,
                           MBeanServer mbeanServer,
                           String domainName,
                           String balancerMBeanType)
        throws LBBException
    {
        m_qosLevel = QOS_LEVEL_NONE;
        m_vms = new HashMap();
        
        try
        {
            Node child = null;
            String name = null;
            
            // A wrong element name fails with code 100 before anything else is read.
            if (!appNode.getNodeName().equals(ELEMENT_APPLICATION))
                throw new LBBException(CLASS, 100,
                                       ELEMENT_APPLICATION,
                                       appNode.getNodeName());
            
            NamedNodeMap attrs = appNode.getAttributes();
            
            if (attrs != null)
            {
                Node node = attrs.getNamedItem(ATTR_CONTEXT_PATH);
                if (node != null)
                    m_contextPath = node.getNodeValue();
                
                node = attrs.getNamedItem(ATTR_USE_SESSION_AFFINITY);
                if (node != null)
                    m_useSessionAffinity = getBooleanOption(node.getNodeValue());

                node = attrs.getNamedItem(ATTR_QOS_LEVEL);
                if (node != null)
                {
                    try
                    {
                        // Parsed directly, without the range check that setQOSLevel applies;
                        // non-numeric text is logged and the level stays at QOS_LEVEL_NONE.
                        m_qosLevel = Integer.parseInt(node.getNodeValue());
                    }
                    catch (NumberFormatException e)
                    {
                        m_log.error("invalidQOSLevel", node.getNodeValue());
                    }
                }
                
                node = attrs.getNamedItem(ATTR_PROTOCOL);
                if (node == null)
                    m_protocol = "sapphire";
                else
                    m_protocol = node.getNodeValue();
                
                node = attrs.getNamedItem(ATTR_RESOLVE_HOST);
                if (node != null)
                    setRequireHostResolution(getBooleanOption(node.getNodeValue()));

                NodeList children = appNode.getChildNodes();
            
                for (int i = 0; i < children.getLength(); i++)
                {
                    child = children.item(i);
                
                    name = child.getNodeName();

                    // if the node is not an vmref then continue
                    if (!name.equals(ELEMENT_VM_REF))
                        continue;
                
                    attrs = child.getAttributes();
                    if (attrs != null)
                    {
                        node = attrs.getNamedItem(ATTR_VM_ID_REF);
                        if (node != null)
                        {
                            String vmID = node.getNodeValue();
                    
                            // Ids missing from the supplied map are logged and skipped; a repeated
                            // vm-ref just overwrites the same entry.
                            VM vm = (VM)vms.get(vmID);
                            if (vm == null)
                            {
                                m_log.warn("unknownVMId", vmID);
                            }
                            else
                            {
                                m_vms.put(vmID, vm);
                            }
                        }
                    }
                }
            }
            // Registration happens only after parsing succeeds, so a malformed element never
            // leaves an MBean behind.
            registerApplicationMBean(mbeanServer, domainName,
                                    balancerMBeanType);            
        }
        catch (LBBException e)
        {
            // LBBException passes through unchanged; any other exception, such as a DOM error, is
            // wrapped with code 101.
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            throw new LBBException(CLASS, 101, e);
        }
    }
    
    public void removeVM(String id)
    {
        m_vms.remove(id);
    }
    
    /**
     * Keyed by getId, so adding a second VM with the same id replaces the first, and removeVM with
     * an unknown id does nothing.
     */
    public void addVM(VM vm)
    {
        m_vms.put(vm.getId(), vm);        
    }
    
    /**
     * Writes every setting as a string attribute plus one vm-ref per VM. The booleans come out as
     * "true" or "false", which getBooleanOption reads back when the Node-based initialize parses
     * this element.
     */
    public Node getConfigurationNode(Document doc)
    {
        Element root = doc.createElement(ELEMENT_APPLICATION);
        
        root.setAttribute(ATTR_CONTEXT_PATH, getContextPath());
        root.setAttribute(ATTR_PROTOCOL, getProtocol());
        root.setAttribute(ATTR_QOS_LEVEL, String.valueOf(getQOSLevel()));
        root.setAttribute(ATTR_RESOLVE_HOST, String.valueOf(isRequireHostResolution()));
        root.setAttribute(ATTR_USE_SESSION_AFFINITY, String.valueOf(getUseSessionAffinity()));
        
        Iterator itor = getVMs().iterator();
        
        while(itor.hasNext())
        {
            VM vm = (VM)itor.next();
            Element vmRef = doc.createElement(ELEMENT_VM_REF);
            vmRef.setAttribute(ATTR_VM_ID_REF, vm.getId());
            root.appendChild(vmRef);            
        }
        
        return root;
    }
    
    public int getQOSLevel()
    {
        return m_qosLevel;
    }

    public void setQOSLevel(int value)
    {
        // Values outside QOS_LEVEL_NONE to QOS_LEVEL_LESS_OR_EQUAL are rejected. The message comes
        // from ResourceManager, and a built-in text is used when that lookup returns null.
        if ((value < QOS_LEVEL_NONE) || (value > QOS_LEVEL_LESS_OR_EQUAL))
        {
            String errMessage = ResourceManager.formatString(
                    ApplicationImpl.CLASS, "toString", null,
                    String.valueOf(value), "0", "2");
            
            if (errMessage == null)
            {
                errMessage = "invalid qos level " + value + ". QosLevel must be between 0 and 2.";
            }

            throw new IllegalArgumentException(errMessage);
        }
        
        m_qosLevel = value;
    }
    
    /**
     * Errors, such as the name no longer being registered, are logged instead of thrown, so
     * callers can unregister without handling failures.
     */
    public void unregister()
    {
        if (m_mbeanServer != null)
        {
            try 
            {
                m_mbeanServer.unregisterMBean(m_mbeanName);
            }
            catch (Exception e)
            {
                m_log.error("errorUnregisteringMBean", e.getMessage());
                m_log.log(LogConstants.LOG_LEVEL_DEBUG, e);
            }
        }
    }
    public boolean getUseSessionAffinity() 
    {
        return m_useSessionAffinity;
    }
    
    
    public void setUseSessionAffinity(boolean sessionAffinity)
    {
        m_useSessionAffinity = sessionAffinity;        
    }

    /**
     * Null, or any text other than "true" ignoring case, gives false; "yes" therefore reads as
     * false.
     */
    private boolean getBooleanOption(String value)
    {
        boolean rc = false;
        if (value != null)
        {
            Boolean boolObj = Boolean.valueOf(value);
            if (boolObj != null)
                rc = boolObj.booleanValue();
        }
        return rc;
    }
    /** the mbean server to which this instance is registered **/
    private MBeanServer m_mbeanServer;
    /** the applications mbean name **/
    protected ObjectName m_mbeanName;
    
    private Map m_vms;
    private String m_protocol;
    /**
     * Host resolution and session affinity start as true, so an element without these attributes
     * keeps them on.
     */
    private boolean m_resolveHost = true;
    private String m_contextPath;
    private int m_qosLevel;
    private boolean m_useSessionAffinity = true;
    
    
    private static Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();  
    /**
     * Element and attribute names shared by the Node-based initialize and getConfigurationNode, so
     * a written element reads back into the same settings.
     */
    public final static String ELEMENT_APPLICATION = "application";
    public final static String ELEMENT_VM_REF = "vm-ref";
    public final static String ATTR_CONTEXT_PATH = "context-path";
    public final static String ATTR_USE_SESSION_AFFINITY = "use-session-affinity";
    public final static String ATTR_QOS_LEVEL = "qos-level";
    public final static String ATTR_PROTOCOL = "protocol";
    public final static String ATTR_RESOLVE_HOST = "resolve-host";
    public final static String ATTR_VM_ID_REF = "vm-idref";

    /**
     * Passed as the class key to LBBException and to ResourceManager.formatString.
     */
    public final static String CLASS = ApplicationImpl.class.getName();

}
