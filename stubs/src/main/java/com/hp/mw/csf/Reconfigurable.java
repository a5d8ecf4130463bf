/*
 * Stand-in for the host service framework (not part of the broker): a service told that its configuration was modified.
 */
package com.hp.mw.csf;

public interface Reconfigurable {
    void reconfigureService() throws ServiceException;
}
