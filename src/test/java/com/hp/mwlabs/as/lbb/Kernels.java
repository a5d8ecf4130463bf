package com.hp.mwlabs.as.lbb;

import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.ServiceContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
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

    /**
     * A random start in 20100..30099, so that test runs in parallel JVMs are less likely to pick
     * the same ports.
     */
    private static int s_nextPort = 20100 + new java.util.Random().nextInt(10000);

    /**
     * A port that is free now, below the range the system hands out to outgoing connections, so
     * that none of the tests' many client sockets takes it before the test binds it.
     */
    static synchronized int freePort() throws IOException {
        // Gives up after 1000 ports in a row turn out to be taken.
        for (int tries = 0; tries < 1000; tries++) {
            int port = s_nextPort++;
            // Wraps back to 20100 before 32000, keeping below the range used for outgoing
            // connections.
            if (s_nextPort >= 32000) {
                s_nextPort = 20100;
            }
            // Binding proves the port is free only at this moment. The socket is closed at once so
            // that the kernel can bind the port later.
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // taken; try the next one
            }
        }
        throw new IOException("no free port");
    }

    /** Copies the files of <code>from</code> into <code>to</code>, replacing each key by its value. */
    static File copy(File from, File to, Map<String, String> replacements) throws IOException {
        to.mkdirs();
        // Only plain files at the top level are copied; subfolders are skipped. A path that is not
        // a directory makes listFiles return null.
        for (File file : from.listFiles()) {
            if (file.isFile()) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                for (Map.Entry<String, String> e : replacements.entrySet()) {
                    // Each replacement runs on the result of the ones before it, so a later key
                    // can match text that an earlier value put in.
                    text = text.replace(e.getKey(), e.getValue());
                }
                Files.write(new File(to, file.getName()).toPath(), text.getBytes(StandardCharsets.UTF_8));
            }
        }
        return to;
    }

    /** Waits, up to <code>millis</code>, until the condition holds. */
    static void await(long millis, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline. On timeout this returns silently, and the
        // caller's assertion decides.
        for (long end = System.currentTimeMillis() + millis; !condition.call() && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
    }

    /**
     * What the broker logs to standard error while the call runs, and after it until the log
     * holds <code>awaited</code> (5 s at most).
     */
    static String logOf(String awaited, Callable<?> call) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures all of standard error for the whole JVM, not just the broker's output. The
        // original stream is restored even if the call throws.
        System.setErr(new PrintStream(log, true));
        try {
            call.call();
            await(5000, () -> log.toString().contains(awaited));
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    static String logOf(Callable<?> call) throws Exception {
        // Every string contains "", so the wait ends as soon as the call returns.
        return logOf("", call);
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
        // No service has that full name.
        return null;
    }
}
