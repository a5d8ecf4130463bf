/*
 * Forwards a client request to a back-end Connection and streams the back-end reply to the client.
 * processRequest adds protocol, path, method, load-balancer and optional remote-host headers plus
 * the client's own headers, sends the body length from Post-Length, then copies the reply through
 * in chunks of the configured read buffer size. getSessionAffinityURL recovers a target URL from a
 * base64 HPLBB cookie, or from an hplbb value in the request URI, by decoding it and taking its
 * url= field. processFailure turns an error code into the HTTP status and a short text body.
 * Streams and request details come from RequestContext and ResponseContext properties such as
 * $REQUEST_INPUT_STREAM$ and $RESPONSE_OUTPUT_STREAM$.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.lbb.Application;
import com.hp.mw.as.lbb.Connection;
import com.hp.mw.as.lbb.LBBException;
import com.hp.mw.common.util.BASE64;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.as.io.RequestInputStream;
import com.hp.mwlabs.as.io.ResponseOutputStream;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;
import com.hp.mwlabs.as.io.http.HttpResponseOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

import javax.management.MBeanServer;

public final class SapphireAdapter extends AbstractAdapter
{

    /**
     * Chunk size for copying the reply; 1024 until initialize or setReadBufferSize replaces it.
     */
    private int m_readBufferSize;
    private static Logger m_log;
    private static final String MBEAN_SUFFIX = "sapphire";

    public SapphireAdapter()
    {
        m_readBufferSize = 1024;
    }

    /**
     * Applies the buffer size, keeps the properties and registers this adapter's MBean; it returns
     * true whenever registration does not throw.
     */
    public boolean initialize(Map properties, MBeanServer mbeanServer, String domain, String baseName, int readBufferSize)
        throws LBBException
    {
        setReadBufferSize(readBufferSize);
        m_properties = properties;
        registerAdapterMBean(mbeanServer, domain, baseName);
        return true;
    }

    /**
     * Returns false when Post-Length is not a number or when sending or relaying fails. A bad or
     * missing Post-Length still lets the request go out, with length 0.
     */
    public boolean processRequest(Connection connection, RequestContext reqContext, ResponseContext respContext, boolean forwardLBBTag, Application app, int qos)
        throws IOException
    {
        boolean result = true;
        int postLength = 0;
        RequestInputStream pInputStream = (RequestInputStream)reqContext.getProperty("$REQUEST_INPUT_STREAM$");
        addHeaders(reqContext, connection, forwardLBBTag, app, qos);
        String contentLen = pInputStream.getHeader("Post-Length");
        try
        {
            if(contentLen != null)
            {
                postLength = Integer.parseInt(contentLen);
                m_log.info("contentLengthInfo", contentLen);
            }
        }
        catch(NumberFormatException ex)
        {
            m_log.warn("invalidContentLength", contentLen);
            result = false;
        }
        try
        {
            connection.sendRequest(reqContext, postLength, pInputStream);
            forwardResponse(respContext, connection, m_readBufferSize);
        }
        catch(IOException ex)
        {
            m_log.warn("errorProcessingResponse", ex.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Every code takes the default branch: the status becomes errorCode and the body is "Sorry LBB
     * error" followed directly by the reason, so code 503 gives "Sorry LBB errorLBB failure
     * message code 503". errMsgBytes is not used.
     */
    public void processFailure(int errorCode, Object errMsgBytes, RequestContext reqContext, ResponseContext respContext)
    {
        switch(errorCode)
        {
        default:
            String errMsg = "LBB failure message code " + errorCode;
            HttpResponseOutputStream response = (HttpResponseOutputStream)respContext.getProperty("$RESPONSE_OUTPUT_STREAM$");
            response.setStatusCode(errorCode);
            response.setReasonPhrase(errMsg);
            try
            {
                response.write("Sorry LBB error" + errMsg);
            }
            catch(Exception ex)
            {
                m_log.warn("errorWritingErrorMessageToClient", errMsg);
            }
            break;
        }
    }

    /**
     * Returns null when the context has no $URI$ property.
     */
    public String getURIPath(RequestContext reqContext)
    {
        String uri = null;
        Object uriObj = reqContext.getProperty("$URI$");
        if(uriObj != null)
            uri = uriObj.toString();
        return uri;
    }

    /**
     * Marks the client stream's headers as already written, then copies the back-end reply onto it
     * in readBufferSize chunks.
     */
    protected void forwardResponse(ResponseContext respContext, Connection connection, int readBufferSize)
        throws IOException
    {
        ResponseOutputStream pOutputStream = (ResponseOutputStream)respContext.getProperty("$RESPONSE_OUTPUT_STREAM$");
        pOutputStream.setHeadersWritten(true);
        AbstractAdapter.copyStream(connection.getReply(), pOutputStream, readBufferSize);
    }

    /**
     * $PROTOCOL$, $URI$ and $METHOD$ must be set in the context, since each is turned into a
     * string without a null check. HPLBB is added only when forwardLBBTag is set, and client
     * headers are copied after the generated ones.
     */
    private void addHeaders(RequestContext reqContext, Connection connection, boolean forwardLBBTag, Application app, int qos)
    {
        HttpRequestInputStream pRequest = (HttpRequestInputStream)reqContext.getProperty("$REQUEST_INPUT_STREAM$");
        Socket sock = (Socket)reqContext.getProperty("$SOCKET$");
        connection.addHeader("SERVER_PROTOCOL", reqContext.getProperty("$PROTOCOL$").toString());
        connection.addHeader("PATH_INFO", reqContext.getProperty("$URI$").toString());
        connection.addHeader("REQUEST_METHOD", reqContext.getProperty("$METHOD$").toString());
        if(forwardLBBTag)
            connection.addHeader("HPLBB", getLBBStateHeader(reqContext, connection.getUrl()));
        connection.addHeader("HPLBB_CONTEXT_PATH", app.getContextPath());
        connection.addHeader("HPLBB_QOS", Integer.toString(qos));
        if(app.isRequireHostResolution())
        {
            InetAddress remoteAddr = sock.getInetAddress();
            String hostAddress = remoteAddr.getHostAddress();
            String hostName = remoteAddr.getHostName();
            // When no name is available, the numeric address stands in for REMOTE_HOST.
            if(hostName == null)
                hostName = hostAddress;
            connection.addHeader("REMOTE_HOST", hostName);
            connection.addHeader("REMOTE_ADDR", hostAddress);
        }
        copyRequestHeaders(pRequest, connection);
    }

    private String getLBBStateHeader(RequestContext reqContext, URL targetUrl)
    {
        StringBuffer state = new StringBuffer();
        state.append("url=");
        state.append(targetUrl.toString());
        state.append(";qos=");
        state.append(Integer.toString(getQOS(reqContext)));
        return state.toString();
    }

    /**
     * Finds key through indexOfCookie and accepts it only when '=' follows; the value runs to the
     * next ';' or to the end. For "HPLBB=abc; x=1" the key starts at 0, '=' is at 5 and ';' at 9,
     * giving "abc". Returns null when the key is absent or not followed by '='.
     */
    private String getCookieValue(String cookieString, String key)
    {
        String keyValue = null;
        int start = indexOfCookie(cookieString, key);
        if(start != -1)
        {
            int len = key.length();
            if(cookieString.charAt(start + len) == '=')
            {
                int end = cookieString.indexOf(';', start + len + 1);
                if(end != -1)
                    keyValue = cookieString.substring(start + len + 1, end);
                else
                    keyValue = cookieString.substring(start + len + 1);
            }
        }
        return keyValue;
    }

    /**
     * Cookie headers are tried in order until one yields a URL. Any Throwable on the way, such as
     * a missing context property, prints a stack trace, logs a warning and returns null.
     */
    public String getSessionAffinityURL(RequestContext reqContext)
    {
        String url = null;
        boolean urlFound = false;
        try
        {
            RequestInputStream stream = (RequestInputStream)reqContext.getProperty("$REQUEST_INPUT_STREAM$");
            Enumeration headers = stream.getHeaders("Cookie");
            while(headers.hasMoreElements() && !urlFound) 
            {
                String cookieValue = (String)headers.nextElement();
                String value = getCookieValue(cookieValue, "HPLBB");
                url = getURLFromCookieValue(value);
                urlFound = url != null;
            }
            if(!urlFound)
            {
                // fall back to the affinity value encoded in the request URI
                String encodedURI = getURIPath(reqContext);
                // The URI is searched with the lower-case key, using the same key=value parsing as
                // a cookie.
                String encodedSessIdVal = getCookieValue(encodedURI, "hplbb");
                url = getURLFromCookieValue(encodedSessIdVal);
            }
        }
        catch(Throwable e)
        {
            url = null;
            e.printStackTrace();
            m_log.warn("errorGettingSessionAffinityURL", e.toString());
        }
        return url;
    }

    private String getURLFromCookieValue(String value)
    {
        String url = null;
        if(value != null)
        {
            byte bytes[] = BASE64.decode(value, false);
            if(bytes != null)
            {
                String decoded = new String(bytes);
                String key = "url=";
                int start = decoded.indexOf(key);
                if(start != -1)
                {
                    int end = decoded.indexOf(';', start + key.length());
                    if(end == -1)
                        end = decoded.length();
                    url = decoded.substring(start + key.length(), end);
                }
            }
        }
        return url;
    }

    public Object getAttribute(RequestContext req, String name)
    {
        return null;
    }

    /**
     * Always 0, so the HPLBB header always carries qos=0.
     */
    public int getQOS(RequestContext req)
    {
        return 0;
    }

    public String getCorrelationId(RequestContext req)
    {
        return null;
    }

    public void destroy()
    {
        super.destroy();
    }

    /**
     * Logs the new size before storing it.
     */
    public void setReadBufferSize(int readBufferSize)
    {
        m_log.info("SapphireAdapterReadBufferSize", String.valueOf(readBufferSize));
        m_readBufferSize = readBufferSize;
    }

    public int getReadBufferSize()
    {
        return m_readBufferSize;
    }

    protected String getMBeanSuffix()
    {
        return MBEAN_SUFFIX;
    }

    static 
    {
        m_log = LogChannelFactory.getChannel("LBB").getLogger();
    }
}
