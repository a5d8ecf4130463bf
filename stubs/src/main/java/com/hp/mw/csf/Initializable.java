/*
 * Stand-in for the host service framework (not part of the broker): a service initialized after its context is set.
 */
package com.hp.mw.csf;

public interface Initializable {
    void initializeService() throws ServiceException;
}
