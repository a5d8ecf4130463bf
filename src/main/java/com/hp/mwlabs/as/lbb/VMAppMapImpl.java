/*
 * Keeps the load balancer's maps from application context paths to Application objects, from VM
 * ids to VM objects, and from VM URLs to VMs, all built from an XML document read from a
 * configurable URL. initialize registers an MBean, stores the URL and calls
 * refreshApplicationData, which parses the document and passes it to loadXMLFile to build new VMs
 * and applications and swap them in, reloading the last good document on failure. A Monitor task
 * on a daemon timer polls the document's modification time and reloads when it advances.
 * saveXMLFile and saveAppServerTxt write the current maps out, and each change is reported to
 * registered MappingListeners.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.lbb.Activation;
import com.hp.mw.as.lbb.Application;
import com.hp.mw.as.lbb.ClientManager;
import com.hp.mw.as.lbb.LBBException;
import com.hp.mw.as.lbb.MappingEvent;
import com.hp.mw.as.lbb.MappingListener;
import com.hp.mw.as.lbb.VM;
import com.hp.mw.as.lbb.VMAppMap;
import com.hp.mw.common.lang.LocalizedIllegalArgumentException;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VMAppMapImpl implements VMAppMap {

	/**
	 * Tag searched for anywhere in the document on load; each match becomes one Application.
	 */
	public static final String	ELEMENT_APPLICATION	= "application";

	/**
	 * Container element that saveXMLFile writes the application nodes into.
	 */
	public static final String ELEMENT_APPLICATIONS = "applications";

	/**
	 * Container element that saveXMLFile writes the VM nodes into; loading instead searches for
	 * "vm" elements at any depth.
	 */
	public static final String ELEMENT_VMS = "vms";

	public static final String ELEMENT_VM_REF = "vm-ref";

	public static final String ATTR_VM_ID_REF = "vm-idref";

	/**
	 * Passed as the source class to LBBException and the localized messages.
	 */
	public static final String CLASS = VMAppMapImpl.class.getName();
	/**
	 * One daemon thread shared by every Monitor this object creates; once destroy cancels it, no
	 * new Monitor can be scheduled on it.
	 */
	private Timer m_timer;
	/**
	 * The single polling task in use; replacing it must cancel the old one first, or both would
	 * poll.
	 */
	private Monitor m_monitor;
	/**
	 * Parsed form of the config URL, null when unset or unparseable, in which case Monitor.run
	 * skips every poll.
	 */
	private URL m_configURL;
	/**
	 * Set only for file: URLs, so Monitor can read File.lastModified instead of opening a
	 * connection.
	 */
	private File m_file;

	/**
	 * Upper bound on VMs taken from one document; further vm elements are skipped with a warning.
	 */
	private int m_maxVMs = 2;

	// Keys are context paths, values are Application objects.
	private Map m_applications;

	/**
	 * Stays null unless MBean registration in initialize succeeded, and then VMs and applications
	 * are created without a server.
	 */
	private MBeanServer m_mbeanServer;
	protected ClientManager m_clientManager;
	protected Activation m_activation;
	protected ObjectName m_mbeanName;

	/**
	 * Filled by addURL through VMMappingListener; keys are java.net.URL objects, whose equals
	 * compares resolved host addresses.
	 */
	private Map m_urlToVMMap;
	/**
	 * Keyed by VM id and replaced as a whole by each successful load.
	 */
	private Map m_VMMap;

	/**
	 * Raw string as given, kept even when it fails to parse as a URL; refreshApplicationData reads
	 * this one.
	 */
	private String m_applicationDataURL;

	/**
	 * Required name of the document's root element, and also passed to createName when building
	 * the MBean name.
	 */
	public static final String DOCUMENT_NAME = "lbb-vmappmap-data";

	private static Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();

	//m_mappingListeners is assigned on demand (thru the method getMappingListeners())
	private List	m_mappingListeners;

	/**
	 * Loaded by name on every getVMImplClass call, so a new name set with setVMClass applies to
	 * the next load or addVM.
	 */
	private String m_vmClassImplName = "com.hp.mwlabs.as.lbb.VMImpl";

	private String m_appClassImplName = "com.hp.mwlabs.as.lbb.ApplicationImpl";
	
	/**
	 * Attributes of the last document's root element, written back unchanged on the root by
	 * saveXMLFile.
	 */
	private Map m_configAttrs;

	// the last document that loaded, loaded again when a later one fails
	private Document m_loadedConfig;

	/**
	 * The maps and the timer must exist before the first Monitor is built, since its constructor
	 * schedules itself on m_timer.
	 */
	public VMAppMapImpl() {
		super();
		m_urlToVMMap = new HashMap();
		m_applications	= new HashMap();
		m_VMMap = new HashMap();
		// A daemon timer does not keep the JVM running once other threads end.
		m_timer = new Timer(true);
		// Starts polling every 10000 ms; the first check happens one period later.
		setCheckConfigFrequency(10000);
	}

	/**
	 * The timer is always cancelled, stopping the monitor; MBean, application and VM
	 * unregistration and clearing of the maps happen only when an MBean server was registered. An
	 * exception at any step is logged and the remaining steps are skipped.
	 */
	public void destroy() {
		if (null != m_timer) {
			m_timer.cancel();
		}

		if (null != m_mbeanServer) {
			try {
				m_mbeanServer.unregisterMBean(m_mbeanName);
				Iterator i = (getApplicationMap().values()).iterator();
				while (i.hasNext())
					((Application)i.next()).unregister();

				i = (getVMMap().keySet()).iterator();
				while (i.hasNext()) {
					String vmId = (String)i.next();
					VM vm = (VM)getVMMap().get(vmId);
					if (null != vm) {
						vm.unregister();
					}
				}

				m_applications = null;
				m_VMMap = null;
				m_mappingListeners = null;
				m_urlToVMMap = null;
			} catch (Exception e) {
				m_log.error("errorUnregisteringMBean", e.getMessage());
				m_log.log(LogConstants.LOG_LEVEL_DEBUG, e);
			}
		}
	}

	/**
	 * Frequency is in milliseconds. Must not be called after destroy, because a cancelled Timer
	 * rejects new tasks with IllegalStateException.
	 */
	public void setCheckConfigFrequency(long frequency) {
		if (null != m_monitor) {
			m_monitor.cancel();
		}
		// The new Monitor schedules itself and takes the current time as its baseline, so changes
		// made before this call are not seen.
		m_monitor = new Monitor(this, frequency);
	}

	public long getCheckConfigFrequency() {
		return m_monitor.getFrequency();
	}

	public boolean isValidURL(URL url) {
		return getURLToVMMap().containsKey(url);
	}

	/**
	 * A malformed string yields false instead of an exception.
	 */
	public boolean isValidURL(String strURL) {
		boolean retVal;
		try {
			URL url = new URL(strURL);
			retVal = isValidURL(url);
		} catch (MalformedURLException mue) {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Walks up the path one segment at a time until a registered context path is found. With
	 * "/shop" registered, "/shop/cart/item" tries "/shop/cart" and then matches "/shop". For
	 * "/other/x", "/other" is not registered and its only slash is at index 0, so "/" is returned
	 * whether or not it is registered. A string with no slash yields null.
	 */
	private String getContextPathFromURIPath(String uri) {
		String contextPath = null;

		if (getApplicationMap().get(uri) != null) {
			contextPath = uri;
		} else {
			int lastSlash = uri.lastIndexOf('/');
			if (lastSlash != -1) {
				if (lastSlash == 0) {
					contextPath = "/";
				} else {
					// Recursion depth equals the number of segments stripped before a match.
					contextPath = getContextPathFromURIPath(uri.substring(0, lastSlash));
				}
			}
		}

		return contextPath;
	}

	public String getDefaultApplicationName() {
		return null;
	}

	// Returns the first key whose Set value contains the given string; other values are skipped
	private String getReverseMap(Map map, String contextPath) {
		Iterator i = map.keySet().iterator();
		String rval = null;

		while (i.hasNext()) {
			Object nextName = i.next();
			Object next = map.get(nextName);
			if (next instanceof Set) {
				Iterator begin = ((Set) next).iterator();
				while (begin.hasNext()) {
					String node = (String) begin.next();
					if (node.equals(contextPath)) {
						return nextName.toString();
					}
				}
			}
		}
		// Null when no Set value contains the string.
		return rval;
	}

	/**
	 * Order follows the HashMap's iteration and is not sorted.
	 */
	public String[] getAllApplicationNames() {
		Set names = getApplicationMap().keySet();
		String[] returned = new String[names.size()];
		Iterator back = names.iterator();
		int index = 0;
		while (back.hasNext()) {
			String elem = (String) back.next();
			returned[index] = elem;
			index++;
		}
		return returned;
	}

	public String[] getAllVMIds() {
		Set names = getVMMap().keySet();
		String[] returned = new String[names.size()];
		Iterator i = names.iterator();
		int index = 0;
		while (i.hasNext()) {
			String elem = (String) i.next();
			returned[index] = elem;
			index++;
		}
		return returned;
	}

	public String getConfigURL() {
		return m_applicationDataURL;
	}

	/**
	 * A file: URL also sets m_file. On a parse error m_configURL becomes null while the raw string
	 * is kept, so polling stops but refreshApplicationData still tries the string.
	 */
	public void setConfigURL(String url) {
		m_applicationDataURL = url;
		try {
			m_configURL = new URL(url);
			if (m_configURL.getProtocol().equals("file")) {
				m_file = new File(m_configURL.getFile());
			} else {
				m_file = null;
			}
		} catch (Exception e) {
			m_configURL = null;
		}
	}

	public int getMaxVMs() {
		return m_maxVMs;
	}

	/**
	 * Only values above zero are accepted; the new limit applies at the next document load.
	 */
	public void setMaxVMs(int maxVMs) {
		if (maxVMs > 0) {
			m_maxVMs = maxVMs;
		} else {
			throw new LocalizedIllegalArgumentException(CLASS, "illegalMaxVMs", new Integer(maxVMs));
		}
	}

	/**
	 * The MBean name's domain and its "name" key are handed on to every VM and application created
	 * later. A registration failure is logged and loading still goes ahead, with m_mbeanServer
	 * left null. The result is that of refreshApplicationData.
	 */
	public boolean initialize(
			String applicationDataURL, MBeanServer mbeanServer, String domain, String name,
			ClientManager clientManager, Activation activation) {
		
		String type = MBEAN_SUFFIX;
		m_clientManager = clientManager;
		m_activation = activation;

		try {
			if (mbeanServer != null) {
				m_mbeanName = ExtendedModelMBean.createName(domain, name, type, DOCUMENT_NAME, null);
				mbeanServer.registerMBean(new ExtendedModelMBean(this), m_mbeanName);
				// Assigned only after registerMBean returns, so a failed registration leaves no
				// server for destroy or for child objects.
				m_mbeanServer = mbeanServer;
			}
		} catch (Exception e) {
			m_log.error("couldNotRegisterMBean", e.getMessage(), e);
			e.printStackTrace();
		}

		setConfigURL(applicationDataURL);
		return refreshApplicationData();
	}

	/**
	 * Returns false when the URL is null, cannot be opened, cannot be parsed after one retry, or
	 * fails in loadXMLFile; in all these cases the maps in use before the call are the ones left
	 * afterwards.
	 */
	public boolean refreshApplicationData() {
		DocumentBuilder builder = null;
		Document config = null;
		DocumentBuilderFactory factory = null;

		String url = getConfigURL();

		if (null == url) {
			m_log.error("nullApplicationDataURL");
			return false;
		}

		URL configURL;
		BufferedInputStream stream;

		try {
			configURL = new URL(url);
			stream = new BufferedInputStream(configURL.openStream());
		} catch (Exception e) {
			m_log.error("errorOpeningApplicationDataURL", url, e.getMessage());
			m_log.log(LogConstants.LOG_LEVEL_ERROR, e);
			return false;
		}

		try {
			factory = DocumentBuilderFactory.newInstance();
			// External entities in the configuration document are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			// A parse failure is retried once after one second with a fresh stream; the second
			// failure ends the call with false.
			config = builder.parse(new InputSource(stream));
		} catch (Exception e1) {
			m_log.warn("readAgainWarning", url);
			try {
				Thread.sleep(1000);
				stream = new BufferedInputStream(configURL.openStream());
				config = builder.parse(new InputSource(stream));
			} catch (Exception e2) {
				m_log.error("errorLoadingApplicationDataURL", url, e2.getMessage());
				m_log.log(LogConstants.LOG_LEVEL_ERROR, e2);
				return false;
			}
		}

		try {
			// Throws after loadXMLFile has already restored the previous document, so false here
			// still leaves a working configuration.
			loadXMLFile(config);
		} catch (Exception e) {
			m_log.error("errorLoadingApplicationDataURL", url, e.getMessage());
			m_log.log(LogConstants.LOG_LEVEL_ERROR, e);
			return false;
		}

		return true;
	}

	public Map getApplicationMap() {
		return m_applications;
	}

	public Map getURLToVMMap() {
		return m_urlToVMMap;
	}

	public Map getVMMap() {
		return m_VMMap;
	}
	
	private Map getConfigAttributes() {
		return m_configAttrs;
	}

	/**
	 * Removing before putting makes the map store this URL object as the key; put alone would keep
	 * the older equal key.
	 */
	private void addURL(VM vm, URL url) {
		Map vmMap = getURLToVMMap();
		vmMap.remove(url);
		vmMap.put(url, vm);
		fireURLMappingAdded(url.toString(), vm.getId());
	}

	// Add all URLs pointing to a particular VM
	private void addURLs(VM vm) {
		// Null or empty collections add nothing and fire no event.
		Collection urls = vm.getURLs();
		if (null == urls || urls.isEmpty()) {
			return;
		}
		for (Iterator i = urls.iterator(); i.hasNext();) {
			URL url = (URL) i.next();
			addURL(vm, url);
		}
	}

	/**
	 * Synchronized with the add and remove methods, so a reload from the timer thread does not
	 * interleave with them. All new objects go into local maps that replace m_VMMap and
	 * m_applications only as the last step of the try block; whether that step ran tells the
	 * finally block whether the load failed.
	 */
	private synchronized void loadXMLFile(Document config) throws LBBException {
		Class vmClass = getVMImplClass();
		Map newVMs = new HashMap();
		Map newApplications = new HashMap();

		try {
			Element e = config.getDocumentElement();
			String node = e.getNodeName();

			// A wrong root element fails with code 100 before any state changes.
			if (!node.equals(DOCUMENT_NAME)) {
				throw new LBBException(CLASS, 100, DOCUMENT_NAME, node);
			}

			// Replaced before the rest is read; a failure followed by reloading the last document
			// sets it again from that document.
			m_configAttrs = new HashMap();
			NamedNodeMap attrs = e.getAttributes();
			if (null != attrs) {
				for (int i = 0; i < attrs.getLength(); i++) {
					Node attr = attrs.item(i);
					m_configAttrs.put(attr.getNodeName(), attr.getNodeValue());
				}
			}

			// The VMs in use are unregistered before the new ones are built and initialized.
			Collection vms = (null != m_VMMap) ? m_VMMap.values() : null;
			if (null != vms && !vms.isEmpty()) {
				for (Iterator i = vms.iterator(); i.hasNext();) {
					VM vm = (VM) i.next();
					vm.unregister();
				}
			}

			// Finds "vm" elements at any depth below the root, not only inside a vms container.
			NodeList list = e.getElementsByTagName("vm");
			for (int i = 0; i < list.getLength(); i++) {
				Node vmNode = list.item(i);
				// Counts distinct ids in the new map, so a repeated id replaces an earlier entry
				// and does not use a slot. With m_maxVMs 2 and three vm elements with distinct
				// ids, the third (i = 2) is skipped with a warning naming 3 and 2.
				if (newVMs.size() < m_maxVMs) {
					VM vm = (VM) vmClass.newInstance();
					// The listener lets the VM report its URLs, which go into the URL-to-VM map
					// through addURL.
					vm.addMappingListener(new VMMappingListener());
					vm.initialize(
						vmNode, 
						m_mbeanServer, 
						( m_mbeanName == null ? null : m_mbeanName.getDomain()), 
						( m_mbeanName == null ? null : m_mbeanName.getKeyPropertyList().get("name")), 
						m_clientManager, m_activation);
					newVMs.put(vm.getId(), vm);
				} else {
					m_log.warn("maxVMsExceededWarning", new Integer(i + 1), new Integer(m_maxVMs));
				}
			}

			list = e.getElementsByTagName(ELEMENT_APPLICATION);
			Application newApp = null;
			Class applicationClass = getApplicationClass();

			Collection apps = (null != m_applications) ? m_applications.values() : null;
			if (null != apps && !apps.isEmpty()) {
				for (Iterator i = apps.iterator(); i.hasNext();) {
					Application app = (Application) i.next();
					app.unregister();
				}
			}

			// Each application gets the new VM map to resolve its VM references; a repeated
			// context path replaces the earlier application in the map.
			for (int i = 0; i < list.getLength(); i++) {
				Node appNode = list.item(i);
				newApp = (Application) applicationClass.newInstance();
				newApp.initialize(
					appNode, 
					newVMs, 
					m_mbeanServer,
					( m_mbeanName == null ? null : m_mbeanName.getDomain()), 
					( m_mbeanName == null ? null : m_mbeanName.getKeyPropertyList().get("name")));
				newApplications.put(newApp.getContextPath(), newApp);
			}

			// The live maps are replaced only after everything has been built. A failure part way
			// through leaves the previous configuration in place, loaded anew below.
			m_VMMap = newVMs;
			m_applications = newApplications;
		} catch (LBBException ave) {
			throw ave;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new LBBException(CLASS, 101, ex.getMessage());
		} finally {
			// A failed load unregisters what it built, and loads the last document that loaded
			// again, so that the VMs in use are registered and monitored as before.
			if (m_VMMap != newVMs) {
				// A failed load unregisters what it built. Reloading m_loadedConfig stops when
				// that document is the one that failed, so it cannot recurse without end; if that
				// reload also throws, its exception replaces the first one.
				for (Iterator i = newApplications.values().iterator(); i.hasNext();) {
					((Application) i.next()).unregister();
				}
				for (Iterator i = newVMs.values().iterator(); i.hasNext();) {
					((VM) i.next()).unregister();
				}
				if (null != m_loadedConfig && config != m_loadedConfig) {
					loadXMLFile(m_loadedConfig);
				}
			}
		}
		// Reached only when no exception escaped, so this keeps the last document that loaded
		// completely.
		m_loadedConfig = config;
	}

	/**
	 * Both lookups use exact keys, with no URI-to-context-path resolution.
	 */
	public synchronized void addVMToApplication(String id, String path) {
		Application currentApp = null;
		currentApp = (Application) getApplicationMap().get(path);
		currentApp.addVM((VM) getVMMap().get(id));
		m_log.info("addVMToApplication", id, path);
		fireVMMappingAdded(id, currentApp);
	}

	public void removeVMFromApplication(String id, String path) throws LBBException {
		try {
			// Unlike addVMToApplication, the path goes through getApplication, so a URI below a
			// registered context path also finds the application. Any Throwable here, including a
			// missing application, is wrapped with code 106.
			Application currentApp = getApplication(path);
			currentApp.removeVM(id);
			fireVMMappingRemoved(id, currentApp);
		} catch (Throwable t) {
			t.printStackTrace();
			// the caller learns that nothing was removed
			throw new LBBException(CLASS, 106, t, id, path);
		}
	}

	public synchronized void addApplication(String contextPath, String protocol, Integer qosLevel, Boolean useSessionAffinity, Boolean requireHostResolution)
			throws LBBException {
		// Defaults: useSessionAffinity and requireHostResolution become true, protocol becomes
		// "sapphire", and qosLevel becomes 0. A duplicate context path is rejected before any
		// object is created.
		if (null == contextPath) {
			m_log.error("nullContextPath");
			throw new NullPointerException("null context path");
		}

		if (null == useSessionAffinity) {
			useSessionAffinity = Boolean.TRUE;
		}

		if (null == requireHostResolution) {
			requireHostResolution = Boolean.TRUE;
		}

		// already exists an application with the same context path??
		if (getApplicationMap().containsKey(contextPath)) {
			m_log.error("duplicateApp", contextPath);
			throw new LBBException(CLASS, 102, contextPath);
		}

		if (null == protocol) {
			protocol = "sapphire";
		}
		
		if( null == qosLevel )
			qosLevel = new Integer(0);

		// Only the application map is changed: the new application has no VMs yet, and no mapping
		// event is fired.
		try {
			Application theApp = (Application)getApplicationClass().newInstance();
			theApp.initialize(contextPath, protocol, qosLevel.intValue(), useSessionAffinity.booleanValue(), requireHostResolution.booleanValue(), 
				m_mbeanServer, 
				( m_mbeanName == null ? null : m_mbeanName.getDomain()), 
				( m_mbeanName == null ? null : m_mbeanName.getKeyPropertyList().get("name")));
			getApplicationMap().put(contextPath, theApp);
		} catch (Exception e) {
			m_log.error("errorAddingApp", contextPath, e.getMessage());
			throw new LBBException(CLASS, 103, e.getMessage());
		}
	}

	public synchronized  void addVM(String id, String group, String urls, String program, Integer qos) 
		throws LBBException {
		// The duplicate check runs before the defaults are applied. When qos, group or program
		// are null they become 0, "hpas" and "hpas".
		if (getVMMap().containsKey(id)) {
			m_log.error("duplicateVM", id);
			throw new LBBException(CLASS, 104, id);
		}
		try {
			if( null == qos) 
				qos = new Integer(0);
			if( null == group)
				group  = "hpas";
			if( null == program)
				program = "hpas";
				
			// The m_maxVMs limit is applied only while loading a document, not to VMs added here.
			VM theVM = (VM)getVMImplClass().newInstance();
			// as for the VMs of the file, the listener keeps the URL-to-VM map in step
			theVM.addMappingListener(new VMMappingListener());
			theVM.initialize(id, group, urls, program, qos.intValue(), m_mbeanServer,
				( m_mbeanName == null ? null : m_mbeanName.getDomain()), 
				( m_mbeanName == null ? null : m_mbeanName.getKeyPropertyList().get("name")),
				m_clientManager, m_activation);
			m_VMMap.put(id, theVM);
		} catch (Exception e) {
			m_log.error("errorAddingVM", id, e.getMessage());
			throw new LBBException(CLASS, 105, e.getMessage());
		}
	}

	/**
	 * An unknown context path does nothing and fires no event; otherwise the application is
	 * unregistered before listeners hear of the removal.
	 */
	public synchronized void removeApplication(String contextPath) {
		Application app = (Application) getApplicationMap().remove(contextPath);
		if (null != app) {
			app.unregister();
			fireAppMappingRemoved(contextPath);
		}
	}

	private void removeURL(URL url, String vmId) {
		getURLToVMMap().remove(url);
		fireURLMappingRemoved(url, vmId);
	}

	public VM getVM(String id) {
		return (VM) getVMMap().get(id);
	}

	/**
	 * Writes one section per application in map order. For an application at "/shop" with one VM,
	 * the output is "[/shop]", "type=2", "session_affinity=1", then lines such as "group=g1",
	 * "program=p", "id=vm1", "host=h:8080". The type and session_affinity lines are the same for
	 * every application, whatever its own settings. The PrintWriter encodes with the platform
	 * default charset.
	 */
	public void saveAppServerTxt(String url) throws IOException, UnsupportedEncodingException {
		URL outUrl = new URL(url);
		PrintWriter out = new PrintWriter(openOutputStream(outUrl));
		BufferedWriter bw = new BufferedWriter(out);

		Collection applications = getApplicationMap().values();
		Iterator appIter = applications.iterator();
		String line = null;
		StringBuffer sb = new StringBuffer();

		while (appIter.hasNext()) {
			Application app = (Application) appIter.next();
			bw.write("["+app.getContextPath()+"]");
			bw.newLine();
			bw.write("type=2");
			bw.newLine();
			bw.write("session_affinity=1");
			bw.newLine();

			Collection vmList = app.getVMs();
			if (null != vmList && !vmList.isEmpty()) {
				Iterator vmIter = vmList.iterator();
				// The comparison starts from an empty VMImpl, its default group and program
				// cleared, so the first VM always writes its group, cfg and program. Later VMs
				// write a line only when the value differs from the VM just before. For example,
				// two VMs in the same group produce a single "group=" line.
				VM previous = new VMImpl();
				((VMImpl) previous).setGroup(null);
				((VMImpl) previous).setProgram(null);
				while (vmIter.hasNext()) {
					VM vm = null;
					String group = null;
					String cfg = null;
					String program = null;
					String host = null;
					String port = null;
					vm = (VM) vmIter.next();
					if (null != vm) {
						group = vm.getGroup();
						if (null != group && !group.equals(previous.getGroup())) {
							line = "group" + "=";
							bw.write(line);
							line = group;
							bw.write(line);
							bw.newLine();
						}

						cfg = vm.getConfig();
						if (null != cfg && !cfg.equals(previous.getConfig())) {
							line = "cfg" + "=";
							bw.write(line);
							line = cfg;
							bw.write(line);
							bw.newLine();
						}

						program = vm.getProgram();
						if (null != program && !program.equals(previous.getProgram())) {
							line = "program" + "=";
							bw.write(line);
							line = program;
							bw.write(line);
							bw.newLine();
						}

						line = "id" + "=";
						bw.write(line);
						line = vm.getId();
						bw.write(line);
						bw.newLine();
						previous = vm;

						URL jmxUrl = vm.getURLByProtocol("hpjmx");
						if (null != jmxUrl) {
							// URL.getPort returns -1 when the URL has no explicit port, and that
							// value is written as is.
							line = "jmxPort" + "=" + jmxUrl.getPort();
							bw.write(line);
							bw.newLine();
						}

						URL sapphireUrl = vm.getURLByProtocol("sapphire");
						if (null != sapphireUrl) {
							host = sapphireUrl.getHost();
							port = Integer.toString(sapphireUrl.getPort());
							line = "host" + "=";
							bw.write(line);
							line = host + ":" + port;
							bw.write(line);
							bw.newLine();
						}
					}
				}
				// A blank line closes the section only when the application has VMs.
				bw.newLine();
			}
		}
		bw.newLine();
		bw.flush();
		bw.close();
	}

	/**
	 * Builds a fresh document with the saved root attributes, an applications container and a vms
	 * container, each filled from getConfigurationNode. It then writes the document in UTF-8 to
	 * m_configURL. Any failure, including in building, is wrapped in LBBException with code 101,
	 * the same code a failed load uses.
	 */
	public void saveXMLFile() throws LBBException {
		Document newDoc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			
			DocumentBuilder builder = factory.newDocumentBuilder();
			newDoc = builder.newDocument();
			
			Element root = newDoc.createElement(DOCUMENT_NAME);
			Map configAttrs = getConfigAttributes();
			if (null != configAttrs && !configAttrs.isEmpty()) {
				for (Iterator i = configAttrs.keySet().iterator(); i.hasNext();) {
					String name = (String)i.next();
					root.setAttribute(name, (String)configAttrs.get(name));
				}
			}
			newDoc.appendChild(root);
			Node applications = newDoc.createElement(ELEMENT_APPLICATIONS);
			Node vms = newDoc.createElement(ELEMENT_VMS);
			Application theApp = null;
			VM theVM = null;

			root.appendChild(applications);
			root.appendChild(vms);

			Collection apps = getApplicationMap().values();
			if (null != apps) {
				for (Iterator i = apps.iterator(); i.hasNext();) {
					theApp = (Application) i.next();
					Node appNode = theApp.getConfigurationNode(newDoc);
					applications.appendChild(appNode);
				}
			}

			Set vmIds = getVMMap().keySet();
			if (null != vmIds) {
				for (Iterator i = vmIds.iterator(); i.hasNext();) {
					String vmId = (String)i.next();
					theVM = (VM) getVMMap().get(vmId);
					Node vmNode = theVM.getConfigurationNode(newDoc);
					vms.appendChild(vmNode);
				}
			}

			// Suspend file monitoring while writing
			long freq = getCheckConfigFrequency();
			m_monitor.cancel();

			try {
				OutputStreamWriter out = new OutputStreamWriter(openOutputStream(m_configURL), "UTF-8");

				DomUtils.writeDocument( newDoc, new BufferedWriter(out), "UTF-8");
			} finally {
				// Turn monitoring back on, also after a failed write. Its baseline is taken after
				// the write, so the write itself is not seen as a change.
				m_monitor = new Monitor(this, freq);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new LBBException(CLASS, 101, ex.getMessage());
		}
	}

	/**
	 * The JDK gives no output stream for file: URLs, so those are written as files, their path
	 * decoded as when they are read (%20 is a space, + stays); other URLs through their connection.
	 */
	private static OutputStream openOutputStream(URL url) throws IOException {
		// For example, path "/a%20b/c+d.xml" becomes "/a%20b/c%2Bd.xml" before decoding and then
		// "/a b/c+d.xml".
		if (url.getProtocol().equals("file")) {
			return new FileOutputStream(URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8"));
		}
		return url.openConnection().getOutputStream();
	}

	protected final String getHostPort(String urlString) {
		String hostPort = null;
		try {
			URL url = new URL(urlString);
			hostPort = url.getHost() + ":" + Integer.toString(url.getPort());
		} catch (MalformedURLException mue) {
			m_log.error(CLASS, "invalidURL", urlString, mue.getMessage());
		} catch (Exception e) {
			m_log.error(CLASS, e.getMessage());
		}
		return hostPort;
	}

	/**
	 * Created on first use. The fire methods iterate this ArrayList directly, so a listener that
	 * adds or removes listeners during a callback causes ConcurrentModificationException.
	 */
	protected Collection getMappingListeners() {
		if (null == m_mappingListeners) {
			m_mappingListeners = new ArrayList();
		}
		return m_mappingListeners;
	}

	public void addMappingListener(MappingListener l) {
		getMappingListeners().add(l);
	}

	public void removeMappingListener(MappingListener l) {
		getMappingListeners().remove(l);
	}

	protected void fireAppMappingAdded(String contextPath) {
		MappingEvent e = new MappingEvent();
		e.setSource(this);
		e.setEventType(MappingEvent.MAPPING_ADDED);
		e.setConfigSubtype(MappingEvent.APP_MAPPING);
		e.setNewValue(contextPath);
		Iterator i = getMappingListeners().iterator();
		while (i.hasNext()) {
			MappingListener l = (MappingListener) i.next();
			l.configurationAdded(e);
		}
	}

	/**
	 * The value is the URL as a string, and the event's from is whatever the current VM map holds
	 * for the id, possibly null.
	 */
	protected void fireURLMappingAdded(String url, String id) {
		MappingEvent e = new MappingEvent();
		e.setSource(this);
		e.setEventType(MappingEvent.MAPPING_ADDED);
		e.setConfigSubtype(MappingEvent.URL_MAPPING);
		e.setFrom(getVMMap().get(id));
		e.setNewValue(url);
		Iterator i = getMappingListeners().iterator();
		while (i.hasNext()) {
			MappingListener l = (MappingListener) i.next();
			l.configurationAdded(e);
		}
	}

	protected void fireVMMappingAdded(String id, Application a) {
		MappingEvent e = new MappingEvent();
		e.setSource(this);
		e.setEventType(MappingEvent.MAPPING_ADDED);
		e.setConfigSubtype(MappingEvent.VM_MAPPING);
		e.setFrom(a);
		e.setNewValue(id);
		Iterator i = getMappingListeners().iterator();
		while (i.hasNext()) {
			MappingListener l = (MappingListener) i.next();
			l.configurationAdded(e);
		}
	}

	protected void fireAppMappingRemoved(String contextPath) {
		MappingEvent e = new MappingEvent();
		e.setSource(this);
		e.setEventType(MappingEvent.MAPPING_DELETED);
		e.setConfigSubtype(MappingEvent.APP_MAPPING);
		e.setOldValue(contextPath);
		Iterator i = getMappingListeners().iterator();
		while (i.hasNext()) {
			MappingListener l = (MappingListener) i.next();
			l.configurationDeleted(e);
		}
	}

	protected void fireVMMappingRemoved(String id, Application a) {
		MappingEvent e = new MappingEvent();
		e.setSource(this);
		e.setEventType(MappingEvent.MAPPING_DELETED);
		e.setConfigSubtype(MappingEvent.VM_MAPPING);
		e.setFrom(a);
		e.setOldValue(id);
		Iterator i = getMappingListeners().iterator();
		while (i.hasNext()) {
			MappingListener l = (MappingListener) i.next();
			l.configurationDeleted(e);
		}
	}

	/**
	 * Unlike the added event, no source VM is set; the event carries only the URL object as its
	 * old value.
	 */
	protected void fireURLMappingRemoved(URL url, String id) {
		MappingEvent e = new MappingEvent();
		e.setSource(this);
		e.setEventType(MappingEvent.MAPPING_DELETED);
		e.setConfigSubtype(MappingEvent.URL_MAPPING);
		e.setOldValue(url);
		Iterator i = getMappingListeners().iterator();
		while (i.hasNext()) {
			MappingListener l = (MappingListener) i.next();
			l.configurationDeleted(e);
		}
	}

	/**
	 * For the first application (context path) that matches the passed URI
	 *	 Get the name by longest match
	 */
	public Application getApplication(String URI) {
		Application theApp = null;
		// Returns null when no registered context path matches, including when the "/" fallback is
		// not itself registered.
		String contextName = getContextPathFromURIPath(URI);
		theApp = (Application) getApplicationMap().get(contextName);
		return theApp;
	}

	//	Logs the entry of every VM
	public void logAllState() {
		Iterator i = getVMMap().entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			m_log.critical("logVMState", entry);
		}
	}

	/**
		Instead of using hard-coded VM class plugin, one can register
		the actual java class to be used.
	*/

	public void setVMClass(String className) {
		// Null keeps the current class name and only logs it.
		if (null != className) {
			m_vmClassImplName = className;
		} else {
			m_log.info("defaultVMImpl", m_vmClassImplName);
		}
	}

	/**
	 * Returns null after logging when the class is missing; callers then fail at newInstance and
	 * report it through their own exception handling.
	 */
	public Class getVMImplClass() {

		Class vmClass = null;

		try {
			vmClass = Class.forName(m_vmClassImplName);
		} catch (ClassNotFoundException e) {
			m_log.error("invalidVMImpl", m_vmClassImplName);
		}
		return vmClass;
	}

	/**
	 * Null keeps the current class name and only logs it.
	 */
	public void setApplicationClass(String classImplName) {
		if (null != classImplName) {
			m_appClassImplName = classImplName;
		} else {
			m_log.info("defaultAppImpl", m_appClassImplName);
		}
	}

	public Class getApplicationClass() {

		Class appClass = null;

		try {
			appClass = Class.forName(m_appClassImplName);
		} catch (ClassNotFoundException e) {
			m_log.error("invalidAppImpl", m_appClassImplName);
		}
		return appClass;
	}

	/**
	 * One instance is attached to each VM. URL additions and removals the VM reports go into this
	 * object's URL map, and from there listeners are told. The event's from must be a VM and its
	 * value a URL.
	 */
	private class VMMappingListener implements MappingListener {
		public void configurationAdded(MappingEvent event) {
			VM vm = (VM) event.getFrom();
			URL url = (URL) event.getNewValue();
			addURL(vm, url);
		}
		public void configurationUpdated(MappingEvent event) {
		}
		public void configurationDeleted(MappingEvent event) {
			VM vm = (VM) event.getFrom();
			URL url = (URL) event.getOldValue();
			removeURL(url, vm.getId());
		}
	}

	/**
	 * Polls by modification time, not content. The timestamp baseline is the time the task was
	 * created and later the time a change was noticed, so a change dated earlier than the baseline
	 * is not seen.
	 */
	private static class Monitor extends TimerTask {
		private Logger m_monitorLog;
		private long m_frequency;
		private long m_timestamp;
		private boolean m_ignoreNextChange;
		private final VMAppMapImpl owner;

		/**
		 * schedule with delay and period both set to frequency gives fixed-delay runs, one period
		 * apart, on the owner's single timer thread.
		 */
		public Monitor(VMAppMapImpl owner, long frequency) {
			super();
			this.owner = owner;
			m_monitorLog = LogChannelFactory.getChannel("LBB").getLogger();
			m_timestamp = 0;
			m_ignoreNextChange = false;
			m_frequency = frequency;
			owner.m_timer.schedule(this, m_frequency, m_frequency);
			m_timestamp = new Date().getTime();
		}

		// Use this constructor to make it skip a change and restart monitoring
		public Monitor(VMAppMapImpl owner, long frequency, boolean ignoreNextChange) {
			// With ignoreNextChange set, the first detected change only moves the baseline and
			// causes no reload.
			super();
			this.owner = owner;
			m_monitorLog = LogChannelFactory.getChannel("LBB").getLogger();
			m_timestamp = 0;
			m_ignoreNextChange = false;
			m_ignoreNextChange = ignoreNextChange;
			m_frequency = frequency;
			owner.m_timer.schedule(this, m_frequency, m_frequency);
			m_timestamp = new Date().getTime();
		}

		/**
		 * Runs on the timer thread, so a reload here blocks later polls until it returns.
		 */
		public void run() {
			URLConnection conn = null;
			if (null != owner.m_configURL) {
				long lastModified = 0;
				if (null == owner.m_file) {
					try {
						conn = owner.m_configURL.openConnection();
					} catch (IOException ioe) {
						m_monitorLog.error("errorOpeningConfigURL", owner.getConfigURL(), ioe.getMessage());
					}
					if (null != conn) {
						// URLConnection.getLastModified returns 0 when the header is missing or
						// unknown, and then no change is ever detected.
						lastModified = conn.getLastModified();
						if (conn instanceof HttpURLConnection) {
							((HttpURLConnection) conn).disconnect();
						}
					}
					conn = null;
				} else {
					lastModified = owner.m_file.lastModified();
				}
				// For example, baseline 1000 and modification time 1500 start one reload and move
				// the baseline to the current time, say 2000; the next poll still reads 1500 and
				// does nothing. A failed reload is not retried until the document changes again.
				if (lastModified > m_timestamp) {
					m_timestamp = System.currentTimeMillis();
					if (!m_ignoreNextChange) {
						m_monitorLog.warn("configTimestampChanged", owner.getConfigURL());
						owner.refreshApplicationData();
					} else {
						m_ignoreNextChange = false;
					}
				}
			}
		}

		public long getTimestamp() {
			return m_timestamp;
		}

		/**
		 * Moving the baseline forward hides changes made before the new value, and moving it back
		 * makes the next poll see them.
		 */
		protected void setTimestamp(long timestamp) {
			m_timestamp = timestamp;
		}

		public long getFrequency() {
			return m_frequency;
		}
	}
}
