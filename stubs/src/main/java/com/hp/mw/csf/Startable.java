/*
 * Stand-in for the host service framework (not part of the broker): a service started after every service is initialized.
 */
package com.hp.mw.csf;

public interface Startable {
    void startService() throws ServiceException;
}
