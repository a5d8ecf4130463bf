/*
 * Stand-in for the host service framework (not part of the broker): a service that is started and
 * also stopped at shutdown, before it is destroyed.
 */
package com.hp.mw.csf;

public interface Animatable extends Startable {
    void stopService() throws ServiceException;
}
