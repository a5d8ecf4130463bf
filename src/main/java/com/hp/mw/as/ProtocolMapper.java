package com.hp.mw.as;

/**
 * A container that hands each request on to the container mapped to the request's protocol.
 */
public interface ProtocolMapper extends Container {
    /**
     * Processes the request in the container mapped to <code>protocol</code>.
     * @return true if a container processed the request.
     */
    boolean processRequest(String protocol, RequestContext request, ResponseContext response) throws ContainerException;
}
