/*
 * Routes one incoming request to a backend VM for the application that matches its URI path,
 * retrying within a time budget. processRequest picks an adapter from the request's protocol
 * property and resolves the application through the VMAppMap. It may first try the server named by
 * the adapter's session affinity URL. Otherwise it loops: ask the Chooser for a VM, connect, and
 * hand the connection to the adapter, until a response is sent or the max retry duration runs out.
 * initialize must run before any request, because it stores the collaborators, registers the MBean
 * and reads the retry, timeout and attempt settings that getConfigurationNode later writes back in
 * the same attribute format.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.lbb.Activation;
import com.hp.mw.as.lbb.Adapter;
import com.hp.mw.as.lbb.AdapterManager;
import com.hp.mw.as.lbb.Algorithm;
import com.hp.mw.as.lbb.Application;
import com.hp.mw.as.lbb.Chooser;
import com.hp.mw.as.lbb.Client;
import com.hp.mw.as.lbb.ClientManager;
import com.hp.mw.as.lbb.Connection;
import com.hp.mw.as.lbb.MappingListener;
import com.hp.mw.as.lbb.VM;
import com.hp.mw.as.lbb.VMAppMap;
import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mwlabs.common.util.SchemaTypeUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AlgorithmImpl implements Algorithm
{
    // the mbean type for this class
    public static final String MBEAN_SUFFIX = "algorithm";
    /**
     * Collaborators stored by initialize; processRequest and trySessionAffinity dereference them,
     * so requests can only be handled after initialize has run.
     */
    protected Activation m_activation;
    protected Chooser m_chooser;
    protected VMAppMap m_vmAppMap;
    protected AdapterManager m_adapterManager;
    protected ClientManager m_clientManager;
    
    private static final Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();
    /**
     * Number of connect-and-process rounds trySessionAffinity makes before the request falls back
     * to the chooser; zero or less skips the affinity server entirely.
     */
    private int m_maxSessionAffinityConnectAttempts = 3;
    /**
     * Total budget in milliseconds for processRequest, counted from the moment the request
     * arrives, so time spent on session affinity is taken out of it.
     */
    private int m_maxRetryDuration = 120000;
    /**
     * Upper bound in milliseconds for one VM connect; processRequest lowers it to whatever is left
     * of the retry budget.
     */
    private int m_connectTimeout = 10000;
    /**
     * Pause in milliseconds before each retry round, applied only after a round has failed.
     */
    private int m_retryDelay = 1000;
    
    
    public int getRetryDelay()
    {
        return m_retryDelay;
    }
    
    public void setRetryDelay(int millis)
    {
        m_retryDelay = millis;        
    }
    
    public void setMaxSessionAffinityConnectAttempts(int attempts) 
    {
        m_maxSessionAffinityConnectAttempts = attempts;
    }
    
    public int getMaxSessionAffinityConnectAttempts() 
    {
        return m_maxSessionAffinityConnectAttempts;
    }
    
    public void setMaxRetryDuration(int duration) {m_maxRetryDuration = duration;}
    
    public int getMaxRetryDuration() {return m_maxRetryDuration;}
    
    public int getConnectTimeout() {return m_connectTimeout;}
    public void setConnectTimeout(int millis)
    {
        m_connectTimeout = millis;
    }
    
    /**
     * Returns true only when the adapter finished processing on the server named by the session
     * affinity URL. A null, malformed or unknown URL returns false at once, so the caller goes on
     * to the chooser. The VM is acquired once for all attempts and released in the outer finally,
     * and each attempt takes a fresh connection from the client for that URL. With the default of
     * 3 attempts, three failed connects return false without any delay between them.
     */
    private final boolean trySessionAffinity(Adapter adapter,
                              RequestContext req,
                              ResponseContext res,
                              Application app,
                              int qos)
    {
        boolean response_sent = false;
        
        // first check for a redirection url, some protocols let the
        // server tell us to use a particular server.
        String url = adapter.getSessionAffinityURL(req);
        if (url == null)
            return false;
        
        URL sa_url;
        try
        {
            sa_url = new URL(url);
        }
        catch (MalformedURLException e)
        {
            Object externalInfo = ThreadContextManager.getContextProperty("externalinfo", null);
            
            m_log.warn("invalidSAURL", url, externalInfo);
            return false;
        }
        
        // check to make sure the redirect url is one that we know about
        if (!m_vmAppMap.isValidURL(sa_url))
        {
            Object externalInfo = ThreadContextManager.getContextProperty("externalinfo", null);
            m_log.warn("invalidSAURL", url, externalInfo);
            return false;
        }
        
        // get the client
        Client client = m_clientManager.getClient(sa_url);
        Connection conn = null;
        // Looked up with the same URL that isValidURL accepted just above.
        VM vm = (VM) m_vmAppMap.getURLToVMMap().get(sa_url);
        
        try
        {
            // Held across every attempt; the outer finally releases it on every exit, including
            // the early return from inside the loop.
            vm.acquire();
            
            for (int i=0; i< m_maxSessionAffinityConnectAttempts; i++)
            {
                try
                {
                    conn = client.connect(sa_url, vm);
                }
                catch (Exception e)
                {
                    m_log.warn("sessionAffinityConnectFailed", sa_url, e.toString());
                    // Flags the VM as failed and moves straight to the next attempt, with no retry
                    // delay.
                    vm.setFailureDetected();
                    
                    continue;
                }
                
                // If processRequest throws, the failure is logged and the loop tries again. This
                // may resend a request the server partly handled.
                try
                {
                    // now delegate the request processing to the
                    // preferred adapter.
                    adapter.processRequest(conn, req, 
                                           res, false, 
                                           app, qos);
                    
                    
                    // Reached only when the adapter call returned without throwing; its return
                    // value is not checked here, and the VM is marked running again.
                    response_sent = true;
                    vm.setRunning();
                    
                }
                catch (Exception e)
                {
                    m_log.warn("sessionAffinityRequestFailed", sa_url, e.toString());
                }
                finally
                {
                    try
                    {
                        // Released after every attempt, whether processing succeeded or not;
                        // errors from release are swallowed so they cannot replace the outcome.
                        conn.release();
                    }
                    catch (Throwable t)
                    {
                        // empty
                    }
                }
                if (response_sent)
                {
                    return response_sent;
                }
            }
        }
        finally
        {
            vm.release();
        }
        return response_sent;
        
    }
    
    /**
     * Formats milliseconds as a schema duration for the config node. For example, 120000 becomes "PT120S" and 1500 becomes "PT1.5S". The trailing ".0" is
     * stripped only for whole seconds.
     */
    private final String millisToDuration(int millis)
    {
        StringBuffer sb = new StringBuffer("PT");
        // Dividing by a float keeps fractional seconds: 10000 gives "10.0", which is trimmed to
        // "10".
        String s = String.valueOf(millis / 1000f);
        if (s.endsWith(".0"))
            s = s.substring(0, s.indexOf(".0"));
        
        sb.append(s);
        sb.append("S");
        return sb.toString();
    }
    
    /**
     * Builds the algorithm element with both durations in schema form, the attempt count as a
     * plain integer and this class's name under the class attribute; initialize reads the same
     * attribute names back. The retry delay has no attribute of its own.
     */
    public Node getConfigurationNode(Document doc)
    {
        Element root = doc.createElement(MBEAN_SUFFIX);
        root.setAttribute(ATTR_MAX_RETRY_DURATION, millisToDuration(getMaxRetryDuration()));
        root.setAttribute(ATTR_CONNECT_TIMEOUT, millisToDuration(getConnectTimeout()));
        root.setAttribute(ATTR_MAX_SESSION_AFFINITY_CONNECT_RETRIES, 
                          String.valueOf(getMaxSessionAffinityConnectAttempts()));
        root.setAttribute(ATTR_CLASS, CLASS);
        
        return root;
    }
    
    /**
     * Initialize the algorithm. If a non-null node is passed in then
     * the configuration data is read from its attributes.
     *
     * @param algoNode 
     * @param mbeanServer
     * @param domainName
     */
    public void initialize(Node algoNode,
                           MBeanServer mbeanServer, 
                           String domainName,
                           String balancerMBeanType, 
    					   Chooser chooser,
                           VMAppMap vmAppMap,
                           Activation activation,
                           AdapterManager adapterManager,
                           ClientManager clientManager)
    {
        m_chooser = chooser;
        m_vmAppMap = vmAppMap;
        m_activation = activation;
        m_adapterManager = adapterManager;
        m_clientManager = clientManager;
        
        String name = MBEAN_SUFFIX;
        try
        {
            // A registration failure is only logged, so initialization carries on without a
            // management bean, and m_mbeanServer stays null in that case.
            m_mbeanName = ExtendedModelMBean.createName(domainName, balancerMBeanType, name, MBEAN_SUFFIX, null);
            mbeanServer.registerMBean(new ExtendedModelMBean(this), m_mbeanName);
            m_mbeanServer = mbeanServer;
        }
        catch (Exception e)
        {
            m_log.error("couldNotRegisterMBean", e.getMessage());
        }
        
        // register the chooser for mapping changes
        if (m_chooser instanceof MappingListener)
            m_vmAppMap.addMappingListener((MappingListener)m_chooser);

        // if we have configuration node parse
        // it and set the configuration properties.
        if (algoNode != null)
        {
            // Every attribute is optional; a missing one keeps the current value, so the field
            // defaults stand.
            NamedNodeMap attrs = algoNode.getAttributes();
            if (attrs != null)
            {
                Node node = attrs.getNamedItem(ATTR_MAX_RETRY_DURATION);
                if (node != null)
                {
                    String duration = node.getNodeValue();
                    try
                    {
                        // The millisecond count is narrowed to int. If the text cannot be parsed
                        // and an IllegalArgumentException is thrown, the error is logged and the
                        // previous setting is kept.
                        long d = SchemaTypeUtil.durationToMillis(duration);
                        setMaxRetryDuration((int)d);
                    }
                    catch (IllegalArgumentException e)
                    {
                        m_log.error("invalidDuration", duration, ATTR_MAX_RETRY_DURATION);
                    }
                }
                
                node = attrs.getNamedItem(ATTR_CONNECT_TIMEOUT);
                if (node != null)
                {
                    String duration = node.getNodeValue();
                    try
                    {
                        long d = SchemaTypeUtil.durationToMillis(duration);
                        
                        setConnectTimeout((int)d);
                    }
                    catch (IllegalArgumentException e)
                    {
                        m_log.error("invalidDuration", duration, ATTR_CONNECT_TIMEOUT);
                    }
                }
                
                node = attrs.getNamedItem(ATTR_MAX_SESSION_AFFINITY_CONNECT_RETRIES);
                if (node != null)
                {
                    // Unlike the durations, this value is parsed with no catch, so a non-numeric
                    // attempt count makes NumberFormatException propagate out of initialize.
                    setMaxSessionAffinityConnectAttempts(Integer.parseInt(node.getNodeValue()));
                }
            } 
        }
    }
    
    /**
     * Each return yields true, because every path either gets a response sent by the adapter or
     * reports a failure through processFailure, even after an unexpected Throwable. The steps run
     * in order: adapter lookup, URI path, application, QoS, session affinity, then the timed retry
     * loop.
     */
    public boolean processRequest(RequestContext req, 
                                  ResponseContext res)
    {
        boolean response_sent = false;
        Adapter adapter = null;
        VM vm;
        Connection conn = null;

        // The $LBBPROTOCOL$ property takes precedence; $PROTOCOL$ is read only when it is absent.
        Object proto = req.getProperty("$LBBPROTOCOL$");
        
        long startTime = System.currentTimeMillis();
        // The deadline is fixed before any other work. With the default 120000 ms, a request that
        // arrives at time t stops retrying at t + 120000, whatever the affinity attempts used.
        long endTime = startTime + getMaxRetryDuration();
        long remaining;
        boolean failed = false;
        
        // figure out the proper protocol to use
        if (proto == null)
            proto = req.getProperty("$PROTOCOL$");
        
        adapter = m_adapterManager.getAdapter(proto.toString());

        try
        {
            String uriPath = adapter.getURIPath(req);
            
            if (uriPath == null)
            {
                m_log.warn("noURIPath");
                adapter.processFailure(Adapter.FAILURE_NO_URI_PATH, 
                        null, req, res);
                return true;
            }
            
            // check the context path to see if we have this application
            Application app = m_vmAppMap.getApplication(uriPath);
            if (app == null)
            {
                m_log.warn("couldNotFindApplication", uriPath);
                adapter.processFailure(Adapter.FAILURE_NO_CONTEXT_PATH_FOR_URI_PATH, 
                        null, req, res);
                return true;
            }
            // Zero stands for no QoS; it stays zero for applications whose level is
            // QOS_LEVEL_NONE, so the adapter is never asked for it.
            int qos = 0;
            // if the qos is not set at the priority level then 
            // stash it away for later.  At the same time, we don't 
            // do this until the last possible instant since some
            // adapters will make this an expensive operation
            if (app.getQOSLevel() != Application.QOS_LEVEL_NONE)
                qos = adapter.getQOS(req);
            
            // When affinity is on but trySessionAffinity returns false, the request falls through
            // to the chooser loop with whatever time remains.
            boolean useSessionAffinity = app.getUseSessionAffinity();
                
            // try to use the session affinity
            if (useSessionAffinity && trySessionAffinity(adapter, req, res, app, qos))
            {
                return true;
            }

            // loop until we have exceeded the max retry duration
            for (remaining = endTime - System.currentTimeMillis(); remaining > 0; remaining = endTime - System.currentTimeMillis())
            {
                // The sleep happens only after a failed round. The loop is bounded by time alone.
                if (failed)
                {
                    try
                    {
                        Thread.sleep(getRetryDelay());
                    }
                    catch (InterruptedException e)
                    {
                        // stop retrying, and keep the interrupt for the caller
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                // The chooser is asked again every round, so a retry may go to a different VM than
                // the one that just failed.
                vm = m_chooser.getVM(app, qos, req);
                
                if (vm == null)
                {
                    // A null VM is not retried: the loop ends at once with an
                    // invalid-configuration failure.
                    m_log.warn("couldNotFindVM", 
                            app.getContextPath(),
                            String.valueOf(qos));
                    adapter.processFailure(Adapter.FAILURE_INVALID_CONFIGURATION, 
                            null, req, res);
                    response_sent = true;
                    break;
                }
                else
                {
                    try
                    {
                        vm.acquire();
                        // The connect timeout is clipped to the time left. With 10000 ms
                        // configured and 4000 ms remaining, the connect gets 4000 ms.
                        long connTimeout = getConnectTimeout();
                        if (remaining < connTimeout)
                            connTimeout = remaining;
                        
                        conn = vm.connect(app, connTimeout);
                    }
                    catch (IOException e)
                    {
                        m_log.warn("couldNotConnect", 
                                   app.getContextPath(),
                                   app.getProtocol(),
                                   String.valueOf(qos),
                                   vm.getId(),
                                   e.toString());
                        // A connect error counts as a failed round. The VM is released here
                        // because the adapter step below is skipped, and the next round sleeps
                        // first.
                        failed = true;
                        vm.release();
                        continue;
                    }
                    
                    if (conn == null)
                    {
                        // A null connection without an exception is final: the client gets a
                        // cannot-contact failure and no further round is tried.
                        adapter.processFailure(Adapter.FAILURE_CANNOT_CONTACT, 
                                null, req, res);
                        response_sent = true;
                        vm.release();
                        break;
                    }
                
                    // now delegate the request processing to the
                    // preferred adapter; the connection and the vm are released even when it throws.
                    try
                    {
                        // The flag passed to the adapter is true when session affinity is enabled
                        // or a nonzero QoS applies to this request.
                        response_sent = adapter.processRequest(conn, req, 
                                res, 
                                (useSessionAffinity || qos != 0), 
                                app, qos);
                    }
                    finally
                    {
                        conn.release();
                        vm.release();
                    }
                    
                    // A false result means the adapter did not handle the request, so another
                    // round runs after the retry delay while time remains.
                    if (response_sent)
                        break;
                    else
                        failed = true;
                }
            }
            // Logging only. When the deadline has passed or the loop stopped on an interrupt,
            // response_sent is still false, so the check below sends the cannot-contact failure.
            if (remaining < 0)
                m_log.warn("givingUp", 
                        app.getContextPath(),
                        app.getProtocol(),
                        String.valueOf(qos));
        }
        catch(Throwable t)
        {
            // Any error from the steps above is printed and then turned into a cannot-contact
            // failure by the check that follows.
            response_sent = false;
            t.printStackTrace();
        }
        
        if (!response_sent)
        {
            adapter.processFailure(Adapter.FAILURE_CANNOT_CONTACT, 
                               null, req, res);
            response_sent = true;
        }
        
        return response_sent;
    }
    
    public void destroy()
    {
    }
    
    // the mbean server to which we are registered
    private MBeanServer m_mbeanServer;
    // our mbean name
    protected ObjectName m_mbeanName;
    
    
    //config file attribute names
    public static final String ATTR_CLASS = "class";
    /**
     * These attribute names are shared by initialize and getConfigurationNode, so a written node
     * reads back into the same settings.
     */
    public static final String ATTR_MAX_RETRY_DURATION = "max-retry-duration";
    public static final String ATTR_CONNECT_TIMEOUT = "connect-timeout";
    public static final String ATTR_MAX_SESSION_AFFINITY_CONNECT_RETRIES = "max-session-affinity-connect-attempts";
    
    
    /**
     * Written as the class attribute, so the configuration names this implementation.
     */
    public static final String CLASS = AlgorithmImpl.class.getName();
    
}
