package com.hp.mw.as;

/**
 * A container processes the requests that a listener or a protocol mapper hands to it.
 */
public interface Container {
    /**
     * Processes one request.
     * @return true if the request was processed.
     */
    boolean processRequest(RequestContext request, ResponseContext response) throws ContainerException;
}
