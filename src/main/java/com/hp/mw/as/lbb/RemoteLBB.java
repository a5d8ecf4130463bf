package com.hp.mw.as.lbb;

/**
 * A remote LBB abstraction. This allows for one LBB to communicate with the another LBB for load balancing and fail-over
 * across layers.
 */
public interface RemoteLBB {

    /**
     * Return the best backend URL
     * 
     * @param appName
     *            context-path of application to balance
     * @return Back end server's Lean Bridge Builder uri
     */
    String getBestURL(String appName);

    /**
     * Returns all backend URLs that are associated with an application
     * 
     * @param contextPath
     *            to determine URLs
     * @return string of back-end URLs
     */
    String[] getAllURLs(String contextPath);

    /**
     * Register an application for backend service
     * 
     * @param contextPath
     *            URI contextPath which will be mapped
     * @param url
     *            URL of the back end service to contact
     * @param protocol
     *            to use
     */
    void register(String contextPath, String url, String protocol);

    /**
     * Add a back end URL that failed to receive requests.
     * 
     * @param url
     *            LBB Service to mark as down
     */
    void addFailedURL(String url);

    /**
     * Add a back end URL that returned success for requests. The backend server needs to inform the front end that it
     * returned a successful response since requests can be served either by the front end or the backend. The front
     * needs to remember that the backend was successful
     * 
     * @param url
     *            URL LBB service to mark as up
     */
    void addSuccessfulURL(String url);

}
