/*
 * Rotates through an application's active VMs, remembering per context path the index it handed
 * out last; when no VM is active it logs noVMFound and returns null.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.lbb.Application;
import com.hp.mw.as.lbb.Chooser;
import com.hp.mw.as.lbb.VM;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.util.HashMap;
import java.util.List;

public class RoundRobinChooser extends AbstractChooser
    implements Chooser
{

    private Logger m_log = LogChannelFactory.getChannel("LBB").getLogger();
    /**
     * Maps each application's context path to an Integer holding the last index it was given.
     */
    private HashMap m_lastIndexList;

    public RoundRobinChooser()
    {
        m_lastIndexList = new HashMap();
    }

    public VM getVM(Application app, int qos, RequestContext context)
    {
        VM vm = null;
        String appName = app.getContextPath();
        List vms = getActiveVMs(app, qos);
        if(vms != null && !vms.isEmpty())
        {
            int idx = 0;
            int lastIndex = -1;
            Object tmp = m_lastIndexList.get(appName);
            if(tmp != null)
            {
                lastIndex = ((Integer)tmp).intValue();
                // Advances by one, or wraps to 0 when the last index is at or past the end of the
                // list. With 3 VMs, last 1 gives 2 and last 2 gives 0; a stored 5 left over after
                // the list shrank also gives 0.
                if(lastIndex < vms.size() - 1)
                    idx = lastIndex + 1;
            }
            vm = (VM)vms.get(idx);
            m_lastIndexList.put(appName, new Integer(idx));
        }
        if(vm == null)
            m_log.error("noVMFound", appName, String.valueOf(qos));
        return vm;
    }
}
