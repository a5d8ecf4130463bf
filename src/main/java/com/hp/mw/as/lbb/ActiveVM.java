package com.hp.mw.as.lbb;

/**
 * An active virtual machine
 */
public interface ActiveVM {

    /**
     * Date/time at which this active VM was started.
     * 
     * @return long
     */
    long getActivationTime();

    /**
     * Transport protocol the virtual machine is listening to
     * 
     * @return protocol
     */
    String getProtocol();

    /**
     * Host where this virtual machine is activated
     * 
     * @return host
     */
    String getHost();

    /**
     * Unique identifier for the process (if one is associated with this active vm).
     * 
     * @return unique process id
     */
    String getProcessID();

}
