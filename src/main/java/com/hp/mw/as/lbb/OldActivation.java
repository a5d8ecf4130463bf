package com.hp.mw.as.lbb;

/**
 * The VM Activation Mechanism enables activation (launching the process) of inactive VMs. How the VM is launched and
 * the decision of which mechanism to use is up to this interface. This means that depending on the SPI implementation,
 * not every VM will be launchable.
 */
public interface OldActivation {

    /**
     * Triggers a start of this VM. This call should start the VM in such a way that it will be available shortly
     * (reasonable VM-specific time interval). There is no way to check the status of the activation.
     * 
     * @param vmId
     *            VM id for the virtual machine to start
     * @return true if activated successfully, false otherwise
     */
    boolean startVM(VM vmId);

    /**
     * Triggers a stop of the virtual machine.
     * 
     * @param vmId
     *            VM id for the virtual machine to stop
     */
    void stopVM(VM vmId);

    /**
     * Pings the activation mechanism to determine if it's running.
     * 
     * @param vmApp
     *            The VM App definition
     * @param host
     *            Host to ping
     * @return boolean True for success
     */
    boolean pingHostActivation(VMAppMap vmApp, String host);

    /**
     * Clean-up method that will be called during shutdown.
     */
    void destroy();

    /**
     * Allows LBB Service to set the port the activation service will listen to. Activation may not be enabled on the
     * remote site, in which case, setting a port number may not be necessary. However, there may be times where
     * activation is enabled and allows for multiple ports. This will allow dynamic determination of what that port
     * number is to be. If no port is set, then the implementation should select a "sensible" default number that is a
     * generally agreed upon number (e.g. Java uses 1099 as a default RMI port). This method may be called at anytime
     * while LBB Service is running. If this occurs, the implementation should make adjustments to ensure that the port
     * number is changed immediately.
     *
     * @param port
     *            the port number the service should listen to.
     */
    void setActivationPort(int port);

    /**
     * Allows LBB Service to determine the port number that will be used by the service.
     *
     * @return int port number the service is listening to.
     */
    int getActivationPort();

}
