/*
 * Records the context of each request in a static field that tests read afterwards, then passes
 * the request and response to the container it acquires as service "mapper" from its service
 * context.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.Container;
import com.hp.mw.as.ContainerException;
import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;

/** Test service: notes the last request's context, then hands the request to the service "mapper". */
public class RecordingContainer implements Service, Container {
    /**
     * Volatile so a test thread sees the context written by the thread that ran processRequest;
     * each request overwrites it.
     */
    static volatile RequestContext last;
    private ServiceContext m_context;

    public void setServiceContext(ServiceContext context) {
        m_context = context;
    }

    public boolean processRequest(RequestContext request, ResponseContext response) throws ContainerException {
        last = request;
        try {
            return ((Container) m_context.acquireService("mapper")).processRequest(request, response);
        } catch (ServiceException e) {
            throw new ContainerException(getClass().getName(), 1, e);
        }
    }
}
