/*
 * Base for activation back ends that keeps a validated port and turns an untimed start into a
 * timed one. Subclasses supply the default port and the actual ping, start, stop, lookup and
 * running checks on VMs.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.lbb.Activation;
import com.hp.mw.as.lbb.ActiveVM;
import com.hp.mw.as.lbb.VM;
import com.hp.mw.as.lbb.VMAppMap;

public abstract class AbstractActivation implements Activation {

    public static final String CLASS	            = AbstractActivation.class.getName();

    public static final String DEFAULT_PROGRAM      = "hpas";

        
    private int                     m_port;

    /** constructor */
    public AbstractActivation()
    {
        // The subclass's getDefaultPort runs here, before the subclass's own fields are
        // initialized, so it must not depend on them; an out-of-range default makes construction
        // throw.
        setPort(getDefaultPort());
    }


    /** getDefaultPort */
    protected abstract int getDefaultPort();


    /** initialize */
    public abstract void initialize();


    /** setPort */
    public void setPort(int port)
    {
        // Accepts 0 through 65535; for example, 65536 throws and leaves the previous port
        // unchanged.
        if (port < 0 || port >= 65536) {
            throw new IllegalArgumentException();
        }
        m_port = port;
    }


    /** getPort */
    public int getPort()
    {
        return m_port;
    }


    /** ping */
    public abstract boolean ping(VMAppMap vmApp, String host);


    /** start with a timeout of 200 */
    public ActiveVM start(VM vm) {
		// Forwards with a fixed timeout of 200 to the subclass's timed start.
		return start(vm, 200);
	}
    
    
    /** start with given timeout */
    public abstract ActiveVM start(VM vm, int timeout);


    /** stop */
    public abstract boolean stop(ActiveVM vm)
		throws UnsupportedOperationException;


    /** getActiveVM */
    public abstract ActiveVM getActiveVM(VM vm)
		throws UnsupportedOperationException;


    /** isRunning */
    public abstract boolean isRunning(ActiveVM vm)
		throws UnsupportedOperationException;


    /** destroy */
    public abstract void destroy();


}
