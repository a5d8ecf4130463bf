package com.hp.mwlabs.as.services.mapper;

import com.hp.mw.as.Container;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationModifier;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;

import java.util.HashMap;

import javax.management.ObjectName;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * <b>Protocol Mapper Service</b><br>
 * <p>
 * The protocol mapper routes requests to the appropriate application server
 * container service based on the protocol specified in the request.
 * <p>
 * <br>
 * <b>Deployment Descriptor</b><br>
 * <p>
 * The following XML fragment illustrates the format of the deployment descriptor
 * for the protocol mapper service:
 * <pre>
 * <b>&lt;?xml version="1.0"?&gt;
 * &lt;protocol-mapper-service&gt;
 *     &lt;protocol-mapping protocol="HTTP" container="service://web/container" /&gt;
 *     &lt;protocol-mapping protocol="HTTPS" container="service://web/container" /&gt;
 *     &lt;protocol-mapping protocol="DRP" container="service://drp/container" /&gt;
 * &lt;/protocol-mapper-service&gt;</b>
 * </pre>
 * <p>
 */
public class ProtocolMapperService implements com.hp.mw.csf.Service,
com.hp.mw.csf.Initializable, com.hp.mw.csf.Animatable,
com.hp.mw.csf.Reconfigurable, com.hp.mw.csf.Destroyable, com.hp.mw.as.ProtocolMapper {
  
  public static final String CLASS = ProtocolMapperService.class.getName();
  private ServiceContext m_context = null;
  private LogChannel m_channel = null;
  private HashMap m_mappingHash = null;
  private NodeList m_mappingList = null;

  public static final String TAGNAME_PROTOCOLMAPPER = "protocol-mapper-service";  // tag name in DD for entire service
  public static final String TAGNAME_PROTOCOLMAPPING = "protocol-mapping";  // tag name in DD for container mapped to each protocol

  /**
   * The <b>setServiceContext</b> method sets the service context <code>context</code>.
   */
  public void setServiceContext( ServiceContext context ) {
    m_context = context;
  }

  /**
   * The <b>initializeService</b> method initializes the protocol mapper service.
   */
  public void initializeService() throws ServiceException {
    // The channel is set before anything else because every later failure path logs through it.
    m_channel = m_context.getLogChannel();
    try {
      ExtendedModelMBean mbean = new ExtendedModelMBean(this);
      ObjectName oname = new ObjectName( m_context.getKernel().getEmbeddorName(), "name", m_context.getFullName() );
      m_context.getAgent().registerMBean(mbean, oname);
    } catch (Throwable ex) {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 102);
      m_channel.log(LogConstants.LOG_LEVEL_DEBUG, ex);
    }
    // MBean registration and configuration loading fail independently; either one only logs a
    // warning, so the service still initializes.
    try {
      loadConfiguration();
    } catch (Throwable ex) {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 101);
      m_channel.log(LogConstants.LOG_LEVEL_DEBUG, ex);
    }
  }

  /**
   * The <b>startService</b> method starts the protocol mapper service.
   */
  public void startService() {
    // Mappings are built here, not in initializeService, so containers are acquired only when the
    // service starts.
    loadMapping();
  }

  /**
   * Reconfigure the Protocol Mapper
   */
  public void reconfigureService() {
    m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 501);
    // A new configuration is loaded and the mappings rebuilt; any failure is logged and the
    // service carries on with whatever state is left.
    try {
      loadConfiguration();
      loadMapping();
    } catch (Throwable ex) {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 502);
      m_channel.log(LogConstants.LOG_LEVEL_DEBUG, ex);
    }
  }

  /**
   * The <b>stopService</b> method stops the protocol mapper service.
   */
  public void stopService() throws ServiceException {
    if (m_mappingHash != null) {
      try {
        // iterate over a copy of the keys, removeMapping modifies the map
        for (java.util.Iterator iter = new java.util.ArrayList(m_mappingHash.keySet()).iterator(); iter.hasNext(); ) {
          removeMapping((String)iter.next(), false);
        }
        // On success the method returns; a failure part way through is only logged, and the
        // mappings left over stay in the map.
        return;
      } catch (Throwable ex) {
        m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 301);
        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, ex);
      }
    }
  }

  /**
   * The <b>addMapping</b> method adds a mapping between <code>protocol</code> and <code>container</code>.
   */
  public boolean addMapping( final String protocol, final String container ) {
    return addMapping(protocol, container, true);
  }

  /**
   * The <b>addMapping</b> method adds a mapping between <code>protocol</code> and <code>container</code>.
   * The <code>modify</code> flag indicates whether the mapping is permanent (true) or just temporary (false).
   */
  protected boolean addMapping( final String protocol, final String container, boolean modify ) {
    boolean mappingSucceded = false;
    Object containerService = null;
    try {
      containerService = m_context.acquireService( container );
      // A service that is not a Container is released at once, so no reference to it is held; the
      // protocol then stays unmapped and false is returned.
      if ( !(containerService instanceof Container) ) {
        m_context.releaseService( containerService );
        containerService = null;
        m_channel.log( LogConstants.LOG_LEVEL_ERROR, CLASS, 203, container );
      }
    } catch ( ServiceException ex ) {
      m_channel.log( LogConstants.LOG_LEVEL_ERROR, CLASS, 202, container );
      m_channel.log( LogConstants.LOG_LEVEL_DEBUG, ex );
    }
    if ( containerService != null ) {
      // An existing mapping for the same protocol is replaced, and the service it held released.
      Object replaced = m_mappingHash.put( protocol, containerService );
      if ( replaced != null ) {
        m_context.releaseService( replaced );
      }
      m_channel.log( LogConstants.LOG_LEVEL_INFO, CLASS, 201, protocol, container );
      mappingSucceded = true;
    }
    // A mapping is written to the configuration only after the container was acquired, so a failed
    // add never leaves a descriptor entry behind.
    if (mappingSucceded && modify) {
      try {
        m_context.modifyConfiguration( new ConfigurationModifier() {
            public boolean modifyConfiguration( Configuration config ) throws ConfigurationException {
              Element elt = config.getDocument().createElement( TAGNAME_PROTOCOLMAPPING );
              elt.setAttribute( "protocol", protocol );
              elt.setAttribute( "container", container );
              // an entry for the same protocol is replaced, so that a reload applies the new one
              NodeList old = config.getDocument().getDocumentElement().getElementsByTagName( TAGNAME_PROTOCOLMAPPING );
              for (int i = old.getLength(); --i >= 0; ) {
                if (((Element) old.item(i)).getAttribute("protocol").trim().equals(protocol)) {
                  old.item(i).getParentNode().removeChild(old.item(i));
                }
              }
              config.getDocument().getDocumentElement().appendChild( elt );
              return true;
            } // modifyConfiguration
          } ); // m_context.modifyConfiguration
      } catch (Throwable t) {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 503);
        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, t);
      }
    }
    return mappingSucceded;
  }

  /**
   * The <b>removeMapping</b> method removes a protocol mapping.
   */
  public boolean removeMapping(final String protocol) {
    return removeMapping(protocol, true);
  }

  /**
   * The <b>removeMapping</b> method removes a protocol mapping.
   */
  protected boolean removeMapping(final String protocol, boolean remmoveFromDD) {
    boolean removalSuccesded = false;
    Container containerServiceNode = null;
    if ( m_mappingHash != null ) {
      containerServiceNode = (Container)m_mappingHash.get( protocol );
      if ( containerServiceNode != null ) {
        m_mappingHash.remove( protocol );
        // The reference taken by acquireService in addMapping is given back here, one release per
        // stored mapping.
        m_context.releaseService( containerServiceNode ); // release our reference to the service
        m_channel.log( LogConstants.LOG_LEVEL_INFO, CLASS, 204, protocol, containerServiceNode );
        removalSuccesded = true;
      }
    }
    // A protocol that was never mapped, or a call after destroyService, is logged as an error and
    // returns false; the descriptor is left as it is.
    if (!removalSuccesded) {
      m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 403, protocol);
    }
    if (removalSuccesded && remmoveFromDD) {
      try {
        m_context.modifyConfiguration( new ConfigurationModifier() {
            public boolean modifyConfiguration( Configuration config ) throws ConfigurationException {
              // Walking the children backwards keeps the remaining indices valid while removeChild
              // shrinks the live NodeList. Every protocol-mapping element with this protocol is
              // removed, duplicates included.
              NodeList elementsToRemove = config.getDocument().getDocumentElement().getChildNodes();
              int i = elementsToRemove.getLength();
              while (--i>=0) {
                if (elementsToRemove.item(i).getNodeName()!=null && elementsToRemove.item(i).getNodeName().equals(TAGNAME_PROTOCOLMAPPING) &&
                    elementsToRemove.item(i).getAttributes().getNamedItem("protocol").getNodeValue().trim().equals(protocol))
                {
                  config.getDocument().getDocumentElement().removeChild(elementsToRemove.item(i));
                }
              }
              return true;
            } // modifyConfiguration
          } ); // m_context.modifyConfiguration
      } catch (Throwable t) {
        m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 503);
        m_channel.log(LogConstants.LOG_LEVEL_DEBUG, t);
      }
    }
    return removalSuccesded;
  }

  /**
   * Reads the mapping entries from the deployment descriptor.
   */
  protected boolean loadConfiguration() {
    // This flag is never set to true, so the return value is always false; the result is seen only
    // through m_mappingList.
    boolean configurationLoaded = false;
    try {
      // Working on a clone means the mapping list is read without touching the live configuration,
      // which modifyConfiguration alone changes.
      Element rootElement = m_context.cloneConfiguration().getDocument().getDocumentElement();
      if (rootElement != null) {  // major paranoia, but what the heck
        String rootTagName = rootElement.getTagName();
        if (rootTagName.equals(TAGNAME_PROTOCOLMAPPER)) {  // yes, this is the deployment descriptor we're looking for
          // Only a root named protocol-mapper-service is accepted; otherwise m_mappingList keeps
          // its previous value, which is null on the first load.
          m_mappingList = rootElement.getChildNodes();
        } else {
          m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 604, rootTagName, TAGNAME_PROTOCOLMAPPER);
        }
      } else {
        m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 603);
      }

    } catch (ConfigurationException ex) {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 602);
      configurationLoaded = false;
    } catch (Throwable t) {
      m_channel.log(LogConstants.LOG_LEVEL_WARNING, CLASS, 601);
      m_channel.log(LogConstants.LOG_LEVEL_DEBUG, t);
      configurationLoaded = false;
    }
    return configurationLoaded;
  }

  /**
   * Rebuilds the protocol mappings from the loaded mapping entries.
   */
  protected void loadMapping() {
    // The containers the map holds are released before it is cleared, and each entry is then
    // acquired again by addMapping.
    if (m_mappingHash == null) {
      m_mappingHash = new HashMap();
    } else {
      for (java.util.Iterator iter = m_mappingHash.values().iterator(); iter.hasNext(); ) {
        m_context.releaseService( iter.next() );
      }
      m_mappingHash.clear();
    }
    // If loadConfiguration never set the list, there are no mappings to load.
    int i = (m_mappingList == null ? 0 : m_mappingList.getLength());
    // Entries are read last to first, so when a protocol appears twice the first entry in the
    // descriptor is applied last and wins.
    while (--i>=0) {
      if (m_mappingList.item(i).getNodeName()!=null && m_mappingList.item(i).getNodeName().equals(TAGNAME_PROTOCOLMAPPING)) {
        // Passing false keeps reloading from writing the same entries back into the descriptor.
        // Both attributes must be present, or getNamedItem returns null and this throws.
        addMapping(m_mappingList.item(i).getAttributes().getNamedItem("protocol").getNodeValue().trim(),
                   m_mappingList.item(i).getAttributes().getNamedItem("container").getNodeValue().trim(), false);
      }
    }
  }

  /**
   * Unregisters the management bean and drops all references.
   */
  public void destroyService() throws ServiceException {
    try {
      ObjectName oname = new ObjectName( m_context.getKernel().getEmbeddorName(), "name", m_context.getFullName() );
      m_context.getAgent().unregisterMBean( oname );
    } catch ( Throwable t ) {
      m_channel.log( LogConstants.LOG_LEVEL_WARNING, CLASS, 302 );
      m_channel.log( LogConstants.LOG_LEVEL_DEBUG, t );
    }
    // Mappings are dropped without releasing their containers, so stopService is expected to have
    // run first.
    m_mappingHash = null;
    m_mappingList = null;
    m_channel = null;
    m_context = null;
  }

  /**
   * The <b>processRequest</b> method maps <code>request</code> to the
   * appropriate container based on the protocol specified in the variable
   * $PROTOCOL$.
   */
  public boolean processRequest( com.hp.mw.as.RequestContext request, com.hp.mw.as.ResponseContext response ) throws com.hp.mw.as.ContainerException {
    boolean rc = false;
    // A missing $PROTOCOL$ property is logged and answered with false instead of throwing.
    String protocol = (String) request.getProperty( "$PROTOCOL$" );
    if ( protocol == null ) {
      m_channel.log( LogConstants.LOG_LEVEL_WARNING, CLASS, 402 );
      rc = false;
    } else {
      rc = processRequest( protocol, request, response );
    }
    return rc;
  }

  /**
   * The <b>processRequest</b> method maps <code>request</code> to the
   * appropriate container based on <code>protocol</code>.
   */
  public boolean processRequest( String protocol, com.hp.mw.as.RequestContext request, com.hp.mw.as.ResponseContext response ) throws com.hp.mw.as.ContainerException {
    boolean rc = false;
    // Before start or after destroy the map is null, which is treated the same as an unknown
    // protocol.
    com.hp.mw.as.Container container = ( m_mappingHash == null ? null : (com.hp.mw.as.Container) m_mappingHash.get( protocol ) );
    if ( container != null ) {
      rc = container.processRequest( request, response );
    } else {
      m_channel.log( LogConstants.LOG_LEVEL_WARNING, CLASS, 401, protocol );
      rc = false;
    }
    return rc;
  }

  public String toString() {
    return getClass().getName();
  }
}
