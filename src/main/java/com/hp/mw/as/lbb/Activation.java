package com.hp.mw.as.lbb;

/**
 * The VM Activation Mechanism enables activation (launching the process) of inactive VMs. How the VM is launched and
 * the decision of which mechanism to use is up to this interface. This means that depending on the SPI implementation,
 * not every VM will be launchable.
 */
public interface Activation {

    /**
     * Initialize the service.
     */
    void initialize();

    /**
     * Set the port number where VMs should be activated.
     *
     * @param port new port number.
     */
    void setPort(int port);

    /**
     * Gets the port number where VMs should be activated.
     *
     * @return port number.
     */
    int getPort();

    /**
     * Pings the activation mechanism to determine if it's running.
     *
     * @param vmApp the VMApp map
     * @param host  the host to ping
     * @return true if ping is successful, false otherwise
     */
    boolean ping(VMAppMap vmApp, String host);

    /**
     * Start the virtual machine
     *
     * @param vm the virtual machine that should be started
     * @return an instance of the active virtual machine
     */
    ActiveVM start(VM vm);

    /**
     * Start the virtual machine
     * 
     * @param vm virtual machine
     * @param timeout activation timeout
     * @return an instance of the active virtual machine
     */
    ActiveVM start(VM vm, int timeout);

    /**
     * Stop the virtual machine
     * 
     * @param activeVM active virtual machine
     * @return boolean
     * @throws UnsupportedOperationException if not supported.
     */
    boolean stop(ActiveVM activeVM) throws UnsupportedOperationException;

    /**
     * Get a reference to the active virtual machine.
     * 
     * @param vm virtual machine
     * @return the active virtual machine
     * @throws UnsupportedOperationException if this operation is not supported.
     */
    ActiveVM getActiveVM(VM vm) throws UnsupportedOperationException;

    /**
     * Check if an active virtual machine is running
     * 
     * @param activeVM active virtual machine
     * @return true if the virtual machine is running.
     * @throws UnsupportedOperationException if this operation is not supported.
     */
    boolean isRunning(ActiveVM activeVM) throws UnsupportedOperationException;

    /**
     * Destroys the service.
     */
    void destroy();
}
