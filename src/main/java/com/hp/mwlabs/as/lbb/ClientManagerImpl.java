/*
 * Routes every client request and setting through one SapphireClient, whatever service URL or
 * service name the caller passes. initialize must run first. It builds an MBean name from domain
 * and parent, reads the client class from the configuration, and creates and initializes that
 * client, or a default SapphireClient when none is configured. The getters and setters then
 * delegate to the client, getConfigurationNode writes the configuration back out, and destroy
 * tears the client down and unregisters the MBean name.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.lbb.Client;
import com.hp.mw.as.lbb.ClientManager;
import com.hp.mw.as.lbb.LBBException;

import java.net.URL;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClientManagerImpl
	implements ClientManager
{
	/**
	 * Set only by initialize, and every other method dereferences it, so none of them may be
	 * called before initialize has succeeded.
	 */
	private SapphireClient m_sapphireClient = null;
	
	public static final String CLASS = ClientManagerImpl.class.getName();

	private MBeanServer m_mbeanServer;

	protected ObjectName m_mbeanName;

	public static final String ATTR_CLASS = "class";

	public static final String ATTR_CONNECTION_POOL_MANAGER_CLASS = "connection-pool-manager-class";

	/**
	 * @see com.hp.mw.as.lbb.ClientManager#getClient(java.net.URL)
	 */
	public Client getClient(URL serviceURL)
	{
		// The URL is ignored, so every service shares the one client.
		return m_sapphireClient;
	}

	/**
	 * @see com.hp.mw.as.lbb.ClientManager#destroy()
	 */
	public void destroy()
	{
		m_sapphireClient.destroy();
		// m_mbeanServer stays null when initialize could not build the ObjectName, and
		// unregistering is then skipped.
		if(m_mbeanServer != null)
		{
			try
			{
			m_mbeanServer.unregisterMBean(m_mbeanName);
			}
			catch(Exception e1)
			{
				// ignored
			}
		}
	}

	/**
	 * @see com.hp.mw.as.lbb.ClientManager#initialize(org.w3c.dom.Node, javax.management.MBeanServer, java.lang.String, java.lang.String)
	 */
	public void initialize(Node config, MBeanServer mbs, String domain, String parent)
		throws LBBException
	{
		// The same name is also handed to the client as its parent name.
		String name = parent+MBEAN_SUFFIX;
		try
		{
			m_mbeanName = new ObjectName(domain,"name",name);
			m_mbeanServer = mbs;
		}
		catch(Exception e)
		{
			// ignored: without a valid name the MBean server is not kept
		}

		try
		{
			if(config != null)
			{
				if(!config.getNodeName().equals("client-manager"))
				{
					throw new LBBException(CLASS,
						100,
						"client-manager",config.getNodeName());
				}
				NamedNodeMap attrs = config.getAttributes();
				if(attrs != null)
				{
					// Each child named client that has a class attribute gets its own instance;
					// when several do, each one is initialized but only the last one is kept.
					NodeList nl = config.getChildNodes();
					for(int i = 0 ; i < nl.getLength(); i++)
					{
						Node n = nl.item(i);
						if(n.getNodeName().equals("client"))
						{
							attrs = n.getAttributes();
							if(attrs != null)
							{
								Node node = attrs.getNamedItem(ATTR_CLASS);
								if(node != null)
								{
									// The named class needs a public no-argument constructor and
									// must be a SapphireClient; any failure here becomes an
									// LBBException with code 101.
									m_sapphireClient
										= (SapphireClient) Class.forName(node.getNodeValue()).newInstance();
									m_sapphireClient.initialize(n, m_mbeanServer, domain, name);
								}
							}
						}
					}
				}
			}
			// Covers a null config, a client-manager element with no client child, and client
			// children that lack a class attribute.
			if(m_sapphireClient == null)
			{
				m_sapphireClient = new SapphireClient();
				m_sapphireClient.initialize(null, m_mbeanServer, domain, name);
			}
		}
		catch(LBBException jmee)
		{
			jmee.printStackTrace(System.err);
			// Rethrown unchanged so that code 100 for a wrong element name is not rewrapped as
			// code 101.
			throw jmee;
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
			throw new LBBException(CLASS,
				101,
				e.getMessage());
		}
	}

	/**
	 * @return the XML configuration element for the current configuration
	 */
	public Node getConfigurationNode(Document doc)
	{
		Element e = doc.createElement("client-manager");
		// The class attribute names this manager class, whereas initialize reads the client class
		// from the client child's own class attribute.
		e.setAttribute(ATTR_CLASS,CLASS);
		Node n = m_sapphireClient.getConfigurationNode(doc);
		if(n != null)
		{
			e.appendChild(n);
		}
		return e;
	}

	public void setIdleTimeout(String service, int millies)
	{
		m_sapphireClient.setIdleTimeout(millies);
	}

	public int getIdleTimeout(String service)
	{
		return m_sapphireClient.getIdleTimeout();
	}

	public int getCacheLimit(String service)
	{
		return m_sapphireClient.getCacheLimit();
	}

	public int getCacheSize(String service)
	{
		return m_sapphireClient.getCacheSize();
	}

	public void setCacheLimit(String service, int limit)
	{
		m_sapphireClient.setCacheLimit(limit);
	}

	public int getTotalConnections(String service)
	{
		return m_sapphireClient.getTotalConnections();
	}

	public boolean getSlowPing(String service)
	{
		return m_sapphireClient.getSlowPing();
	}

	public void setSlowPing(String service, boolean b)
	{
		m_sapphireClient.setSlowPing(b);
	}

}
