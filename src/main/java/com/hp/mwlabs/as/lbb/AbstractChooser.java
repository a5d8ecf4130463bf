package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.lbb.Application;
import com.hp.mw.as.lbb.Chooser;
import com.hp.mw.as.lbb.LBBException;
import com.hp.mw.as.lbb.VM;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Base class for algorithms choosing a VM of an application.
 * <br>
 * It provides helpers that collect the candidate VMs of an application
 * based on their state and the application's QOS level; subclasses
 * implement the actual selection in getVM.
 */
public abstract class AbstractChooser implements Chooser {

    private static final String CLASS = AbstractChooser.class.getName();

    /** Logger */
    protected Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();

    /**
     * get a list of active VM(s) of an application based on a minimum Quality Of Service
     * for an application.
     *
     * @param app an application to get active VMs from
     * @param minQos QOS the VMs' QOS is compared with, depending on the application's QOS level
     * @param minState minimum state for a VM to be added to the resulting list of VMs
     *
     * @return a list of VMs whose state matches or exceeds the given state and
     * whose QOS fits the application's QOS level.
     */
    public List getActiveVMs(Application app, int minQos, int minState) throws LBBException {
        // get all VMs of application
        Collection allVMs = app.getVMs();
        // An application with no VMs counts as a configuration error, not an empty result; the
        // wrapper below catches it and returns null.
        if (allVMs.isEmpty()) {
            m_log.error("noVMs", app.getContextPath());
            throw new LBBException(CLASS, 100, app.getContextPath());

        }

        // put all active VMs in the list
        List activeVMs = new Vector();
        Iterator i = allVMs.iterator();
        int qosLevel = app.getQOSLevel();
        while (i.hasNext()) {
            VM vm = (VM) i.next();
            // States are compared as ordered integers: a VM qualifies when its state is at or
            // above minState.
            if (vm.getState()  >= minState) { // VM state is active
                // Level 0 ignores QOS, level 1 needs an exact match, level 2 needs at least
                // minQos; any other level adds no VM.
                switch (qosLevel) {
                case Application.QOS_LEVEL_NONE:
                    activeVMs.add(vm);
                    break;

                case Application.QOS_LEVEL_EQUAL:
                    if (minQos == vm.getQos()) { // VM has exactly the requested QOS
                        activeVMs.add(vm);
                    }
                    break;

                case Application.QOS_LEVEL_LESS_OR_EQUAL:
                    if (minQos <= vm.getQos()) { // VM has at least the requested QOS
                        activeVMs.add(vm);
                    }
                    break;
                }
            }
        }
        return activeVMs;
    }

    /**
     * Gets a list of active VMs from an application, trying the minimum
     * states 4, 3 and 2 in that order until a non-empty list is found.
     *
     * @param app application to get VMs from
     * @param qos Quality Of Service level
     */
    protected List getActiveVMs(Application app, int qos) {
        // Stays null if the application has no VMs, because the exception is caught before any
        // assignment.
        List activeVMs =  null;
        try {
            // The labelled block stops at the first non-empty list, so a lower state is tried only
            // when every higher state yields nothing.
            activeVMS: {
                // first try the VMs in state 4 or higher
                activeVMs = getActiveVMs(app, qos, VM.STATE_UNKNOWN);
                if (activeVMs != null && !activeVMs.isEmpty()) {
                    break activeVMS;
                }

                // none, try the VMs in state 3 or higher
                activeVMs = getActiveVMs(app, qos, VM.STATE_STARTING);
                if (activeVMs != null && !activeVMs.isEmpty()) {
                    break activeVMS;
                }

                // last resort, the VMs in state 2 or higher
                activeVMs = getActiveVMs(app, qos, VM.STATE_DOWN);
                if (activeVMs != null && !activeVMs.isEmpty()) {
                    break activeVMS;
                }
            }
        } catch (LBBException e) {
            m_log.error("errorConfig", app.getContextPath(), String.valueOf(qos),
                e.getMessage());
        }
        return activeVMs;
    }


    /**
     * Return the VM to be used for a request.
     *
     * @param app Application to use the VM from
     * @param qos QOS level
     * @param ctx context of the request
     */
    public abstract VM getVM(Application app, int qos, RequestContext ctx);

}
