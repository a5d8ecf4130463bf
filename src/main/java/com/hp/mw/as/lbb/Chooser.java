package com.hp.mw.as.lbb;

import com.hp.mw.as.RequestContext;

/**
 * This class chooses the VM based on the algorithm used.
 */
public interface Chooser {

    /**
     * Gets the VM that will service the request.
     * 
     * @param app
     *            the VM Application that the URL is mapped to.
     * @param qosLevel
     *            the QOS requested.
     * @param request
     *            the <code>RequestContext</code> holding request information
     * @return VM
     */
    VM getVM(Application app, int qosLevel, RequestContext request);

}
