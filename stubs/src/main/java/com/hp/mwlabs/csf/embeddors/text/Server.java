/*
 * Stand-in for the host's text embeddor (not part of the broker): started with the path of a
 * kernel configuration, it starts that kernel's services and runs until the program is stopped
 * (Ctrl-C), which stops and destroys them.
 */
package com.hp.mwlabs.csf.embeddors.text;

import com.hp.mw.common.lang.ApplicationException;
import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.ProductDescriptor;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public abstract class Server {
    public static final String CLASS = Server.class.getName();

    private final Kernel m_kernel;

    public Server(String[] args) throws ApplicationException {
        if (args.length != 1) {
            throw new ApplicationException(CLASS, 100, null);
        }
        m_kernel = new Kernel(new File(args[0]));
    }

    public abstract String getResourceBundleBaseName();

    public abstract ProductDescriptor getProductDescriptor();

    public String getName() {
        return m_kernel.getEmbeddorName();
    }

    public Kernel getKernel() {
        return m_kernel;
    }

    /** Starts the services and waits until the program is stopped. */
    public void execute() throws ApplicationException {
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                m_kernel.stop();
                stopped.countDown();
            }
        });
        System.err.println(getProductDescriptor().getDescription() + ": starting " + getName());
        m_kernel.start();
        System.err.println(getProductDescriptor().getDescription() + ": " + getName() + " is running");
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
