package com.hp.mwlabs.as.lbb;

import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.ServiceContext;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

/** Test helper: copies configuration folders with their ports replaced, and starts kernels. */
final class Kernels {
    private Kernels() {
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Copies the files of <code>from</code> into <code>to</code>, replacing each key by its value. */
    static File copy(File from, File to, Map<String, String> replacements) throws IOException {
        to.mkdirs();
        for (File file : from.listFiles()) {
            if (file.isFile()) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                for (Map.Entry<String, String> e : replacements.entrySet()) {
                    text = text.replace(e.getKey(), e.getValue());
                }
                Files.write(new File(to, file.getName()).toPath(), text.getBytes(StandardCharsets.UTF_8));
            }
        }
        return to;
    }

    /** Waits, up to <code>millis</code>, until the condition holds. */
    static void await(long millis, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + millis; !condition.call() && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
    }

    static Kernel start(File kernelFile) throws Exception {
        Kernel kernel = new Kernel(kernelFile);
        kernel.start();
        return kernel;
    }

    static Object service(Kernel kernel, String name) {
        for (Iterator i = kernel.getServiceContexts().iterator(); i.hasNext();) {
            ServiceContext context = (ServiceContext) i.next();
            if (context.getFullName().equals(name)) {
                return context.getService();
            }
        }
        return null;
    }
}
