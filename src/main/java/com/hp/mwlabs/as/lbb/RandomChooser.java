/*
 * Picks an active VM for an application at random from the list getActiveVMs returns for the given
 * QoS; when that list is null or empty it logs noVMFound and returns null.
 */
package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.lbb.Application;
import com.hp.mw.as.lbb.Chooser;
import com.hp.mw.as.lbb.VM;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.util.List;
import java.util.Random;

public class RandomChooser extends AbstractChooser
    implements Chooser
{

    private Random m_random;
    private static Logger m_log;

    public RandomChooser()
    {
        // The fixed seed 1 makes every instance draw the same index sequence, so choices repeat
        // from run to run.
        m_random = new Random(1L);
    }

    public VM getVM(Application app, int qos, RequestContext context)
    {
        VM vm = null;
        List vms = getActiveVMs(app, qos);
        if(vms != null && !vms.isEmpty())
            vm = (VM)vms.get(m_random.nextInt(vms.size()));
        else
            m_log.error("noVMFound", app.getContextPath(), String.valueOf(qos));
        return vm;
    }

    static 
    {
        m_log = LogChannelFactory.getChannel("LBB").getLogger();
    }
}
