package com.hp.mw.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;

import java.io.IOException;
import java.util.Map;

import javax.management.MBeanServer;

/**
 * An adapter will transform requests and responses into the desired message format (e.g. wrapping it in a SOAP envelope,
 * transforming it over the appropriate network channel, etc.)
 */
public interface Adapter {
    /**
     * tags the Element for the adapter
     */
    static final String ELEMENT_ADAPTER = "adapter";

    /**
     * Constants used to signify different failure conditions the Chooser may encounter when choosing which VM to direct
     * work to.
     */
    static final int FAILURE_UNKNOWN = 500;

    /**
     * Same numeric range as FAILURE_UNKNOWN. Each failure code is a plain int, so callers can tell
     * conditions apart only by value.
     */
    static final int FAILURE_NO_CONTEXT_PATH = 501;

    static final int FAILURE_NO_URI_PATH = 502;

    /**
     * Shares 404 with FAILURE_NO_CONTEXT_PATH_FOR_URI_PATH. The two conditions cannot be told
     * apart by code alone, and a switch with a case for each would not compile because of the
     * duplicate label.
     */
    static final int FAILURE_UNKNOWN_CONTEXT_PATH = 404;

    /**
     * Deliberately equal to FAILURE_UNKNOWN_CONTEXT_PATH. If it is given its own value, any code
     * that matches on 404 will stop catching this case.
     */
    static final int FAILURE_NO_CONTEXT_PATH_FOR_URI_PATH = 404;

    /**
     * Kept separate from the configuration failure so that an unreachable VM is reported
     * differently from a bad mapping.
     */
    static final int FAILURE_CANNOT_CONTACT = 503;

    /**
     * The codes are not contiguous: 404, then 500 to 504. Do not iterate over them or use them as
     * array indexes.
     */
    static final int FAILURE_INVALID_CONFIGURATION = 504;

    /**
     * Process the request. Specific adapters must be implemented for all desired protocols. Nothing prohibits the
     * implemented to extract values from the request (return values)
     * 
     * @param client
     *            The client making a request
     * @param request
     *            The request object for the incoming request
     * @param response
     *            The response object in which to attach the response to the client
     * @param enableSessionAffinity
     *            is session affinity enabled
     * @param app
     *            The application for which the request is being processed
     * @param qos
     *            the QOS of the request
     * @returns boolean
     */

    boolean processRequest(Connection client, RequestContext request, ResponseContext response,
            boolean enableSessionAffinity, Application app, int qos) throws IOException;

    /**
     * This is the initialize method that initializes the object
     * 
     * @param properties
     *            Properties where non-MBean component implementation-specific information is stored.
     * @param server
     *            The MBeanServer for the algorithm to use.
     * @param domain
     *            The JMX domain for this class.
     * @param objectName
     *            Name of this class.
     * @param readBufferSize
     *            the buffer size.
     * @return boolean True for success
     */
    boolean initialize(Map properties, MBeanServer server, String domain, String objectName, int readBufferSize)
            throws LBBException;

    /**
     * The <code>getProperties</code> method returns a <code>Map</code> of additional properties of the adapter.
     * 
     * @return a <code>Map</code> value of additional parameters
     */
    Map getProperties();

    /**
     * Handles a failure that occurred while processing the request.
     * 
     * @param operationCode
     *            the operation code
     * @param errorObject
     *            the error object
     * @param request
     *            the request
     * @param response
     *            the response
     */
    void processFailure(int operationCode, Object errorObject, RequestContext request, ResponseContext response);

    /**
     * Gets the QOS information from the REQUEST HEADER [SHOULD NOT BE SOAP]
     * 
     * @param request
     *            RequestContext
     * @return int
     */
    int getQOS(RequestContext request);

    /**
     * Parses the header that contains the request ID. [SHOULD NOT BE SOAP]
     * 
     * @param request
     *            RequestContext
     * @return String
     */
    String getCorrelationId(RequestContext request);

    /**
     * Clean up operations.
     */
    void destroy();

    /**
     * Retrieve the URL of the target used for session affinity <br/>
     * <br/>
     * 
     * @param req
     *            RequestContext
     * @return String
     */
    String getSessionAffinityURL(RequestContext req);

    /**
     * Return the request URI path
     * 
     * @param req
     *            RequestContext
     * @return String
     */
    String getURIPath(RequestContext req);

    /**
     * Retrieve the value of an attribute.
     * 
     * @param req
     *            RequestContext
     * @param name
     *            String
     * @return Object
     */
    Object getAttribute(RequestContext req, String name);

    /**
     * Retrieve the socket read buffer size defined by this adapter
     * 
     * @return int
     */
    int getReadBufferSize();

}
