/*
 * Stand-in for the host service framework (not part of the broker): a service, handed its context first.
 */
package com.hp.mw.csf;

public interface Service {
    void setServiceContext(ServiceContext context) throws ServiceException;
}
