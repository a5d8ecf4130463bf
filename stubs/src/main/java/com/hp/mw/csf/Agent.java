/*
 * Stand-in for the host service framework (not part of the broker): the MBean server a kernel
 * hands its services. It is the platform MBean server, and remembers what was registered through
 * it so that unregisterMBeans can take all of that out again.
 */
package com.hp.mw.csf;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public interface Agent extends MBeanServer {
    /** Unregisters every MBean registered through this agent that is still registered. */
    void unregisterMBeans();

    static Agent create() {
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        final List names = Collections.synchronizedList(new ArrayList());
        return (Agent) Proxy.newProxyInstance(Agent.class.getClassLoader(), new Class[] {Agent.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("unregisterMBeans")) {
                        synchronized (names) {
                            for (Iterator i = names.iterator(); i.hasNext();) {
                                ObjectName name = (ObjectName) i.next();
                                if (server.isRegistered(name)) {
                                    server.unregisterMBean(name);
                                }
                            }
                            names.clear();
                        }
                        return null;
                    }
                    try {
                        Object result = method.invoke(server, args);
                        if (method.getName().equals("registerMBean")) {
                            names.add(((ObjectInstance) result).getObjectName());
                        }
                        return result;
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
            });
    }
}
