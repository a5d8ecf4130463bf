/*
 * Relays an HTTP request to a backend Connection and copies the backend's reply back to the
 * client. addHeaders first puts server-side values on the connection (protocol, path, method,
 * port, context path, QOS, optional remote host and an optional HPLBB state header), then copies
 * the client's own headers; the body is sent after that. On failure, processFailure writes an
 * error status and a body taken either from a configured URL or from configured text. The HPLBB
 * cookie, or an hplbb parameter in the URI path, carries a BASE64 value holding "url=...;qos=..."
 * that getQOS and getSessionAffinityURL decode. initialize must run first, since it stores the
 * property map and the read buffer size that the other methods use.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.as.lbb.Adapter;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Map;

import javax.management.MBeanServer;

public final class HTTPAdapter extends AbstractAdapter implements Adapter
{
    private static final String CLASS                                 = HTTPAdapter.class.getName();
    /**
     * Chunk size passed to copyStream when relaying the reply. It stays 1024 until initialize or
     * setReadBufferSize replaces it.
     */
    private int                 m_readBufferSize                      = 1024;
    private static final String MBEAN_SUFFIX                          = "http";
    /**
     * Keys into the property map. Each failure code has a URL key and a text key, and the default
     * pair covers codes that match no case.
     */
    private static final String PROPERTY_DEFAULT_ERROR_URL            = "defaultErrorURL";
    private static final String PROPERTY_DEFAULT_ERROR_TEXT           = "defaultErrorText";
    private static final String PROPERTY_NO_URI_ERROR_URL             = "failureNoURIURL";
    private static final String PROPERTY_NO_URI_ERROR_TEXT            = "failureNoURIText";
    private static final String PROPERTY_NO_CP_FOR_URI_ERROR_URL      = "failureNoContextPathForURIURL";
    private static final String PROPERTY_NO_CP_FOR_URI_ERROR_TEXT     = "failureNoContextPathForURIText";
    private static final String PROPERTY_NO_CONTACT_ERROR_URL         = "failureCannotContactURL";
    private static final String PROPERTY_NO_CONTACT_ERROR_TEXT        = "failureCannotContactText";
    private static final String PROPERTY_INVALID_CONFIG_ERROR_URL     = "failureInvalidConfigURL";
    private static final String PROPERTY_INVALID_CONFIG_ERROR_TEXT    = "failureInvalidConfigText";

    
    private static Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();
    
    public boolean processRequest(Connection connection, RequestContext requestContext, ResponseContext responseContext, 
                                                        boolean addLBBcookie, Application application, int qosOfTarget)
                                                        throws IOException
    {
        boolean response = true;
        // The stream is read from the request context, so the caller must have stored it under
        // this key.
        RequestInputStream inputStream = (RequestInputStream)requestContext.getProperty("$REQUEST_INPUT_STREAM$");
        
        int dataLength = 0;
        // Headers are put on the connection before sendRequest so they go out with the request.
        addHeaders(requestContext,connection, addLBBcookie, application, qosOfTarget);
        String length = inputStream.getHeader("Content-Length");
        try
        {
            // A missing Content-Length gives 0, and so does a non-numeric one such as "abc", which
            // is only logged. The request is then sent with no body length.
            dataLength = (null != length) ? Integer.parseInt(length) : 0;
        }
        catch(NumberFormatException exc)
        {
            m_log.warn("invalidContentLength",length);
        }
        
        try
        {
            // Any IOException from sending or relaying makes the method return false. Runtime
            // exceptions from addHeaders are not caught here.
            connection.sendRequest(requestContext,dataLength,inputStream);
            forwardResponse(responseContext, connection, m_readBufferSize);
        } 
        catch(IOException exc)
        {
            m_log.warn("errorProcessingResponse",exc.getMessage());
            response = false;
        }
        return response;
    }
    
    protected void forwardResponse(ResponseContext responseContext, Connection connection, int readBufferSize) throws IOException
    {    
        ResponseOutputStream output = (ResponseOutputStream)responseContext.getProperty("$RESPONSE_OUTPUT_STREAM$");
        // The client stream's headers are marked as written before any reply bytes are copied. The
        // connection's reply is then relayed in chunks of readBufferSize.
        output.setHeadersWritten(true);
        copyStream(connection.getReply(), output, readBufferSize);
    }

    public void processFailure(int failureCode, Object additionalInformation, RequestContext request, ResponseContext response)
    {        
        // The failure code is used both as the HTTP status and inside the reason phrase. Code 503,
        // for example, gives "LBB failure message code is 503."
        String message = "LBB failure message code is " + failureCode + ".";
        
        HttpResponseOutputStream httpResponseOutputStream = 
            (HttpResponseOutputStream)response.getProperty("$RESPONSE_OUTPUT_STREAM$");
         httpResponseOutputStream.setStatusCode(failureCode);
         httpResponseOutputStream.setReasonPhrase(message);
         
         String errorURLIndex = null;
         String errorTextIndex = null;
         switch(failureCode)
         {
             case(FAILURE_NO_URI_PATH):
             {
                 errorURLIndex = PROPERTY_NO_URI_ERROR_URL;
                 errorTextIndex =  PROPERTY_NO_URI_ERROR_TEXT;
                 break;
             }            
             case(FAILURE_NO_CONTEXT_PATH_FOR_URI_PATH):
             {
                 errorURLIndex = PROPERTY_NO_CP_FOR_URI_ERROR_URL;
                 errorTextIndex =  PROPERTY_NO_CP_FOR_URI_ERROR_TEXT;
                 break;
             }
             case(FAILURE_CANNOT_CONTACT):
             {
                 errorURLIndex = PROPERTY_NO_CONTACT_ERROR_URL;
                 errorTextIndex =  PROPERTY_NO_CONTACT_ERROR_TEXT;
                 break;
             }
             case(FAILURE_INVALID_CONFIGURATION):
             {
                 errorURLIndex = PROPERTY_INVALID_CONFIG_ERROR_URL;
                 errorTextIndex =  PROPERTY_INVALID_CONFIG_ERROR_TEXT;
                 break;
             }
             default:
             {
                 errorURLIndex = PROPERTY_DEFAULT_ERROR_URL;
                 errorTextIndex = PROPERTY_DEFAULT_ERROR_TEXT;
             }
         }
         
         try
         {
             String errorMessage = null;
             String errorURL = getErrorPage(errorURLIndex);
             // A non-empty page fetched from the configured URL takes priority. With no URL
             // property, getErrorPage returns "", so the body becomes the configured text (or
             // "Sorry LBB error.") plus a space and the reason phrase.
             if(null != errorURL && errorURL.length()>0)
             {
                 errorMessage = errorURL;    
             }
             else
             {
                 errorMessage = getErrorText(errorTextIndex) + " " + message;
             }
             
                httpResponseOutputStream.write(errorMessage);
    	 }
    	 catch(Exception exception)
    	 {
             // An error URL that cannot be read also lands here. Its exception skips the write, so
             // the client gets the status with no body.
             m_log.warn("errorWritingErrorMessageToClient",message,exception.getMessage());
    	 }
    }

    /**
     * Returns "" when the property is absent. Otherwise it reads the whole resource at the URL and
     * appends CRLF after each line, whatever the original line endings were.
     */
    protected String getErrorPage(String propertyName) throws Exception
    {
        StringBuffer errorMessage = new StringBuffer();
        Object obj = getProperties().get(propertyName);              
        if(null != obj)
        {
            BufferedReader in = null;            
            try 
            {          
               URL         url  = new URL((String)obj);
               URLConnection urlConn = url.openConnection(); 
               in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
               String dataLine = null;
               while((dataLine = in.readLine()) != null) 
               {
                   errorMessage.append(dataLine);
                   errorMessage.append("\r\n");
               }
            }
            catch(Exception e)
            {
                // Any failure, including a non-String property value, a malformed URL or a read
                // error, is replaced by one exception that names the property. The reader is still
                // closed in finally.
                throw new Exception("The URL specified for the property named " + propertyName + " is invalid.");
            }
            finally
            {
                if (in != null)
                {
                    in.close();
                }
            }
  
        }
        return errorMessage.toString();
    }
    
    /**
     * Falls back to a fixed message when the property is missing. A non-String value throws
     * ClassCastException to the caller.
     */
    protected String getErrorText(String propertyName) throws Exception
    {
        String errorText = null;
        Object obj = getProperties().get(propertyName);              
        if(null != obj)
        {
            errorText = (String)obj;
        }
        else
        {
            errorText = "Sorry LBB error.";
        }
        return errorText;
    }    

    /**
     * Returns null when the context has no "$URI$" property.
     */
    public String getURIPath(RequestContext requestContext)
    {
        Object obj = requestContext.getProperty("$URI$");
        String response = null;
        if(null != obj)
        {
            response = obj.toString();
        }
        return response;
    }
    
    public Object getAttribute(RequestContext context, String name)
    {
        Object response = null;
        return response;
    }
    
    /**
     * Builds a plain, unencoded "url=<connection URL>;qos=<n>" string. The QOS comes from the
     * incoming request's own cookie, so it is 0 when the request has none.
     */
    private String getLBBStateHeader(RequestContext context,java.net.URL url)
    {
        StringBuffer cookie = new StringBuffer();
        
        cookie.append("url=");
        cookie.append(url.toString());

		cookie.append(";qos=");		
		cookie.append(Integer.toString(getQOS(context)));
		return cookie.toString();
	}
    
    private void addHeaders(RequestContext context, Connection connection, 
                                boolean addLBBcookie, Application application, int qosOfTarget)
    {
        HttpRequestInputStream requestInputStream = 
            (HttpRequestInputStream)context.getProperty("$REQUEST_INPUT_STREAM$");
        Socket socket = (Socket)context.getProperty("$SOCKET$");
        
        connection.addHeader("SERVER_PROTOCOL",requestInputStream.getProtocol());
        // "$URI$" and "$METHOD$" must be set in the context, because toString() is called on them
        // directly.
        connection.addHeader("PATH_INFO",(context.getProperty("$URI$").toString()));
        connection.addHeader("REQUEST_METHOD",context.getProperty("$METHOD$").toString());
        connection.addHeader("SERVER_PORT",Integer.toString(socket.getLocalPort()));
        if(addLBBcookie) connection.addHeader("HPLBB",getLBBStateHeader(context,connection.getUrl()));
        connection.addHeader("HPLBB_CONTEXT_PATH",application.getContextPath());
        connection.addHeader("HPLBB_QOS",Integer.toString(qosOfTarget));
        
        if(application.isRequireHostResolution())
        {
            InetAddress remoteInetAddress = socket.getInetAddress();
            String remoteAddr = remoteInetAddress.getHostAddress();
            String remoteHost = remoteInetAddress.getHostName();
            
            // If getHostName() returns null, the numeric address is used as the host name too.
            if(remoteHost == null)
            {
                remoteHost = remoteAddr;
            }
            connection.addHeader("REMOTE_HOST",remoteHost);
            connection.addHeader("REMOTE_ADDR",remoteAddr);
        }
        // Client headers are copied last, after the headers this adapter sets itself.
        copyRequestHeaders(requestInputStream, connection);
    }      
            
    /*
     * Method to get the value of the Quality Of Service (QOS) from the cookie header
     * associated with the current request. 
     */
    public int getQOS(RequestContext requestContext)
    {
        int    qos = 0;
        String qosVal = null;
        try
        {
            RequestInputStream inputStream = 
                (RequestInputStream)requestContext.getProperty("$REQUEST_INPUT_STREAM$");
            // Cookie headers are scanned in order, and the first one with an HPLBB value ends the
            // loop, even if that value later fails to decode. If no cookie matches, the URI path
            // is searched for a lowercase "hplbb" value instead. Any error, including a malformed
            // value, gives a QOS of 0.
            Enumeration cookies = inputStream.getHeaders("Cookie");
            while(cookies.hasMoreElements() && qosVal == null)
            {
                String theCookie = (String)cookies.nextElement();
                qosVal = getCookieValue( theCookie,"HPLBB");
            }
                
            if(qosVal == null)
            {
                String theCookie = getURIPath(requestContext);
                qosVal = getCookieValue(theCookie,"hplbb");
            }
            qos = getQOSFromEncodedString(qosVal);
        }
        catch(Throwable e)
        {
            qos = 0;
            e.printStackTrace();
            m_log.warn("errorGettingQOS",e.toString());
        }
        return qos;
     }
    
    /*
     * Method to extract the QOS value from an encoded cookie value (qosVal).
     */
    private int getQOSFromEncodedString(String qosVal)
    {
        final String QOS_STRING = "qos=";
        final int    QOS_STRING_LEN = 4;      
        int qos = 0;
        
        if(qosVal != null)
        {
            byte[] data = BASE64.decode(qosVal,false);
            if(data != null)
            {
                String qosDecodedStr = new String(data);
                int qosIndex         = qosDecodedStr.indexOf(QOS_STRING,QOS_STRING_LEN);
                if(qosIndex != -1)
                {
                    //Extract the QOS value
                    qos = (Integer.valueOf(qosDecodedStr.substring(qosIndex + QOS_STRING_LEN,qosDecodedStr.length()))).intValue();
                }
            }
        }
        return qos;
    }

	public String getCorrelationId(RequestContext context) {
		return null;
	}


    public void destroy()
    {
        super.destroy();
    }
    
    private String getCookieValue(String theCookie,String cookieName)
    {
        String cookieValue = null;
        // Assuming indexOfCookie returns the start of cookieName, the character right after the
        // name must be '=', or no value is returned. In "a=1; HPLBB=xyz; b=2" the value is "xyz",
        // running to the next ';' or to the end of the string. If the name ends the string, charAt
        // throws, and the callers' catch blocks handle it.
        int index  = indexOfCookie(theCookie, cookieName);
        if(index != -1)
        {
                //Let make sure that this is not just a substring of a longer cookie name, that the very next 
                //string char is the equals sign
                index += cookieName.length();
                if(theCookie.charAt(index) == '=')
                {
                    //Get the end of the cookie
                    int endCookie = theCookie.indexOf(';',index + 1);
                    if(endCookie != -1)
                    {
                        cookieValue = theCookie.substring(index + 1,endCookie);
                    }
                    else
                    {
                        cookieValue = theCookie.substring(index + 1);
                    }
                }
        }
        return cookieValue;
    }
    
    private String getURL(String qosVal)
    {
        final String URL_STRING     = "url=";
        String       url = null;

        if(qosVal != null)
        {
            byte[] data = BASE64.decode(qosVal,false);
            if(data != null)
            {
                String qosDecodedStr = new String(data);
                int urlIndex         = qosDecodedStr.indexOf(URL_STRING);
                if(urlIndex != -1)
                {
                    //Extract the hosts URL
                    int endIndex = qosDecodedStr.indexOf(';',urlIndex + URL_STRING.length());
                    if(endIndex == -1) endIndex = qosDecodedStr.length();
                    url = qosDecodedStr.substring(urlIndex + URL_STRING.length(),endIndex);
                }
            }
        }
        return url;
    }
    /*
     * Method to get the session affinity URL from the cookie header
     * associated with the current request. 
     */
    public String getSessionAffinityURL(RequestContext requestContext)
    {
        String url     = null;
        try
        {
            RequestInputStream inputStream = 
                (RequestInputStream)requestContext.getProperty("$REQUEST_INPUT_STREAM$");
            
            boolean foundCookie = false;
            Enumeration cookies   = inputStream.getHeaders("Cookie");
            // Unlike getQOS, this loop moves past cookies whose HPLBB value yields no URL and
            // keeps looking in later Cookie headers. The URI path is checked only if none of them
            // yields a URL, and any error gives null.
            while(cookies.hasMoreElements() && !foundCookie)
            {
                String theCookie = (String)cookies.nextElement();
                url = getURL(getCookieValue(theCookie,"HPLBB"));
                foundCookie = (url != null);
            }                
            if(!foundCookie)
            {
                String theCookie = getURIPath(requestContext);
                url = getURL(getCookieValue(theCookie,"hplbb"));
            }
        }
        catch(Throwable e)
        {
            url = null;
            e.printStackTrace();
            m_log.warn("errorGettingSessionAffinityURL",e.toString());
        }
        return url;
    }

   /**
    * Stores the buffer size and properties before registering the MBean, so both are set once
    * registration is attempted. It returns true unless an exception is thrown.
    */
   public boolean initialize(Map             properties,
                                MBeanServer server,
                                String      mBeanDomainName,
                                String      mBeanTypePrefix,
                                int         readBufferSize)
   throws LBBException
    {
        setReadBufferSize(readBufferSize);
        this.m_properties = properties;
        registerAdapterMBean(server,mBeanDomainName,mBeanTypePrefix);
        return true;
    }
   
   public int getReadBufferSize() {
        return m_readBufferSize;
    }
    /**
     * The value is stored without any range check and used as the copy chunk size for every later
     * request.
     */
    public void setReadBufferSize(int readBufferSize) {
        m_log.info("HTTPAdapterReadBufferSize","" + readBufferSize);
        m_readBufferSize = readBufferSize;
    }

    
    protected String getMBeanSuffix()
    {
        return MBEAN_SUFFIX;
    }
}
