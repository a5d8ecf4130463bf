package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.lbb.Adapter;
import com.hp.mw.as.lbb.Application;
import com.hp.mw.as.lbb.Connection;
import com.hp.mw.as.lbb.LBBException;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mwlabs.as.io.RequestInputStream;
import com.hp.mwlabs.as.io.ResponseInputStream;
import com.hp.mwlabs.as.io.ResponseOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Abstract Adapter.
 * <p>
 **/

public abstract class AbstractAdapter implements Adapter {
    
    private static final String CLASS = AbstractAdapter.class.getName();
    
    /** MBean server */
    protected MBeanServer m_mbeanServer; 
    
    /** MBean name */
    protected ObjectName m_mbeanName;

    /** adapter properties */
    protected Map m_properties = null;

    /** Logger */
    private static final Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();

    /** MBean getMBeanSuffix */
    protected String getMBeanSuffix()
    {
        return null;
    }
    
    /** destroy */
    public void destroy() {
        unregister();
    }

    /** forwardResponse */
    protected void forwardResponse(ResponseContext ctx, Connection con, int readBufferSize)
        throws IOException
    {
        // The client-side output stream is expected under this property key and is cast without a
        // check, so a missing or different value fails here.
        ResponseOutputStream os = (ResponseOutputStream)
            ctx.getProperty("$RESPONSE_OUTPUT_STREAM$");

        // get response InputStream from Connection
        ResponseInputStream is = getResponse(con, readBufferSize);

        // make sure headers and body are copied
        try {
            copyResponseHeaders(is, os);
            // Headers are copied before the body so they are already on the output stream when
            // body bytes are written.
            copyStream(is, os, readBufferSize);
        } finally {
            // Only the connection's input stream is closed, also when the copy fails; the client
            // output stream stays open for the caller.
            is.close();
        }
    }

    /** get the response InputStream from the connection  */
    protected final ResponseInputStream
        getResponse(Connection con, int readBufferSize)
        throws IOException
    {
        // Headers are read eagerly here, so the returned stream is positioned at the start of the
        // body.
        ResponseInputStream is = new ResponseInputStream();
        is.setInputStream(con.getReply(), readBufferSize);
        is.readHeaders();

        return is;
    }

    /** copy response headers from connection to client
      * @param is     response stream read from the connection
      * @param os     response output stream to the client
      */
    protected final void copyResponseHeaders(ResponseInputStream is, ResponseOutputStream os)
    {
        // Every header of the reply is forwarded unchanged; a name that occurs twice gets one
        // addHeader call per enumeration entry.
        Enumeration i = is.getHeaderNames();
        while (i.hasMoreElements()) {
            String header = (String) i.nextElement();
            os.addHeader(header, is.getHeader(header));
        }
    }

    /** copy stream
      * @param is      input stream
      * @param os      output stream
      * @param bufSize buffer size
      * @exception IOException on error read/write
      */
    public static void copyStream(InputStream is, OutputStream os, int bufSize)
            throws IOException
    {
        // bufSize must be positive; with 0, read returns 0 every time and the loop never ends.
        byte[] buf = new byte[bufSize];
        // The first pass writes 0 bytes before anything is read; the loop stops only when read
        // returns -1 at end of stream.
        for (int size = 0; size >= 0; size = is.read(buf)) {
            os.write(buf, 0, size);
        }
        // Flushes once at the end only, so data can stay buffered in os until the whole input is
        // drained.
        os.flush();
    }

    /** index of a cookie name in a cookie header, passing over a match inside a longer cookie
      * name for the next one
      * @param cookies the cookie header
      * @param name    the cookie name
      * @return the index of the name, followed by '=', or -1
      */
    protected static int indexOfCookie(String cookies, String name)
    {
        int index = cookies.indexOf(name);
        while(index > 0 && Character.isLetterOrDigit(cookies.charAt(index - 1))
              || index != -1 && !cookies.startsWith("=", index + name.length()))
        {
            index = cookies.indexOf(name, index + 1);
        }
        return index;
    }

    /** copy request headers from client to connection
      * @param is     the request stream from the client
      * @param con    the connection of the application server
      */
    protected final void copyRequestHeaders(RequestInputStream is, Connection con)
    {
        // All client request headers are passed to the application server connection as they are.
        Enumeration i = is.getHeaderNames();
        while (i.hasMoreElements()) {
            String header = (String) i.nextElement();
            con.addHeader(header, is.getHeader(header));
        }
    }

    /** getProperties */
    public Map getProperties() {
        return m_properties;
    }
    
    
    /** get Read Buffer Size */
    public int getReadBufferSize() {
        // 8 KB, equal to AdapterManagerImpl.DEFAULT_READ_BUFFER_SIZE (8192).
        return 8*1024;
    }

    /** initialize */
    public boolean initialize(Map properties, MBeanServer mbServer, 
                              String domain, String baseName, int readBufferSize ) throws LBBException {
        // The base implementation does nothing and reports failure; concrete adapters override it.
        return false;
    }
    
    /** register AdapterMBean */
    protected void registerAdapterMBean(MBeanServer mbeanServer, String domain, 
                                        String id) throws LBBException {

        // With no MBean server, registration is skipped silently and unregister later does
        // nothing.
        if (mbeanServer != null) {
            String name = getMBeanSuffix();
            // Set before the name is built, and cleared again by each failure below, so that
            // unregister reaches only a bean this adapter registered.
            m_mbeanServer = mbeanServer;
            try {
                m_mbeanName = ExtendedModelMBean.createName(domain, id, name, "adapter", null);
            } catch (Exception e) {
                m_mbeanServer = null;
                m_log.error("couldNotRegisterMBean", name, e.getMessage());
                throw new LBBException(CLASS, 107, name, e.getMessage());
            }
            // A name that is already registered is refused with error 106 rather than replacing
            // the existing bean.
            if (mbeanServer.isRegistered(m_mbeanName)) {
                m_mbeanServer = null;
                m_log.error("alreadyRegistered", name);
                throw new LBBException(CLASS, 106, name);
            }
            
            try {
                mbeanServer.registerMBean(new ExtendedModelMBean(this), m_mbeanName);
                m_mbeanServer = mbeanServer;
            } catch (Exception e) {
                m_mbeanServer = null;
                m_log.error("couldNotRegisterMBean", name, e.getMessage());
                throw new LBBException(CLASS, 107, name, e.getMessage());
            }
        }
    }

    /** unregister adapter mbean */
    protected void unregister(){
        // m_mbeanServer being non-null is what marks a registration attempt; a failure to
        // unregister is only logged, so destroy never throws.
        if (m_mbeanServer != null) {
            try {
                m_mbeanServer.unregisterMBean(m_mbeanName);
            } catch (Exception e) {
                m_log.error("errorUnregisteringMBean", m_mbeanName.toString(), e.getMessage());
            }
        }
    }


    /** getAttribute */
    public abstract Object getAttribute(RequestContext requestCtx, String attr);


    /** getURIPath */
    public abstract String getURIPath(RequestContext requestCtx);


    /** getSessionAffinityURL */
    public abstract String getSessionAffinityURL(RequestContext requestCtx);


    /** getCorrelationId */
    public abstract String getCorrelationId(RequestContext requestCtx);


    /** getQOS */
    public abstract int getQOS(RequestContext requestCtx);    


    /** processFailure */
    public abstract void processFailure(int failureCode, Object errorObject, RequestContext requestCtx, 
                                     ResponseContext responseCtx);


    /** processRequest */
    public abstract boolean processRequest(Connection con, RequestContext ctx, 
		                   ResponseContext responseCtx, boolean enableSessionAffinity, 
                                   Application app, int qos)
                                   throws IOException;            


}
