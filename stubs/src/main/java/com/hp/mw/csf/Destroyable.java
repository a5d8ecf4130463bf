/*
 * Stand-in for the host service framework (not part of the broker): a service destroyed at shutdown.
 */
package com.hp.mw.csf;

public interface Destroyable {
    void destroyService() throws ServiceException;
}
