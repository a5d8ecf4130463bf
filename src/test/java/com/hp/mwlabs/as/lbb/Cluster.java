package com.hp.mwlabs.as.lbb;

import com.hp.mw.as.connector.Connector;
import com.hp.mw.csf.Kernel;

import java.io.File;
import java.net.Socket;
import java.util.Base64;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test helper: the broker of conf/ and the two backend VMs of stubs/conf/, copied to a folder
 * with free ports and the given text edits, each started in its own kernel.
 */
class Cluster implements AutoCloseable {
    static final String ACTIVATION = "<activation class=\"com.hp.mwlabs.as.lbb.HTTPActivationImpl\"/>";
    final File dir;
    /**
     * Insertion order matters: Kernels.copy applies the edits in this order, each one to the text
     * the earlier ones left.
     */
    final Map<String, String> edits = new LinkedHashMap<>();
    final int lbbPort;
    /**
     * Indexed by VM number, so slot 0 stays empty. A slot is null until its VM is started and
     * again after stopVM, and close skips null slots.
     */
    final Kernel[] vms = new Kernel[3];
    Kernel lbb;

    Cluster(File dir, String... edits) throws Exception {
        this.dir = dir;
        // the given edits first, so that they may name the default ports
        for (int i = 0; i < edits.length; i += 2) {
            this.edits.put(edits[i], edits[i + 1]);
        }
        // 8080 first: a five-digit port put in before it could contain "8080"
        this.edits.put("8080", "" + Kernels.freePort());
        // Replaces the broker's Sapphire listener port, which get() connects to.
        lbbPort = Kernels.freePort();
        this.edits.put("20000", "" + lbbPort);
        this.edits.put("20001", "" + Kernels.freePort());
        this.edits.put("20002", "" + Kernels.freePort());
        // the DAL agent the activation sends launches to, unless an edit names the activation
        this.edits.putIfAbsent(ACTIVATION, ACTIVATION.replace("/>", " port=\"" + Kernels.freePort() + "\"/>"));
        Kernels.copy(new File("conf"), new File(dir, "conf"), this.edits);
        Kernels.copy(new File("stubs/conf"), new File(dir, "vms"), this.edits);
    }

    /** Starts both VMs, then the broker. */
    Cluster start() throws Exception {
        try {
            startVM(1);
            startVM(2);
            return startBroker();
        } catch (Exception e) {
            close(); // the caller never gets this cluster to close
            throw e;
        }
    }

    Cluster startBroker() throws Exception {
        lbb = Kernels.start(new File(dir, "conf/kernel.xml"));
        return this;
    }

    void startVM(int n) throws Exception {
        vms[n] = Kernels.start(new File(dir, "vms/vm" + n + ".xml"));
    }

    /**
     * The VM must be running; a slot that was never started throws NullPointerException here.
     */
    void stopVM(int n) {
        vms[n].stop();
        vms[n] = null;
    }

    LBB broker() {
        return (LBB) Kernels.service(lbb, "lbb");
    }

    String port(String defaultPort) {
        // Gives the free port that replaced a default port such as "20002", or null for a port
        // that was not replaced.
        return edits.get(defaultPort);
    }

    /** The HPLBB cookie with that (unencoded) value, e.g. "url=sapphire://host:port;qos=0". */
    static String cookie(String value) {
        // Uses the platform charset, so the value should be plain ASCII. For example, "a" gives
        // "HPLBB=YQ==".
        return "HPLBB=" + Base64.getEncoder().encodeToString(value.getBytes());
    }

    /** Sends a request through the broker's Sapphire listener and returns the reply. */
    String get(Connector connector, String path) throws Exception {
        return new String(connector.send(new URL("sapphire://localhost:" + lbbPort), path), "ISO-8859-1");
    }

    String get(String path) throws Exception {
        return get(new Connector(), path);
    }

    /** Sends an HTTP request (with a cookie and a body when not null) to the broker's HTTP listener. */
    String http(String method, String path, String cookie, String body) throws Exception {
        // The HTTP listener is on whatever port replaced the default 8080.
        try (Socket socket = new Socket("localhost", Integer.parseInt(edits.get("8080")))) {
            // Content-Length counts characters. That equals the byte count only because each
            // character is written as one ISO-8859-1 byte.
            String request = method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n"
                + (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
                + (body == null ? "" : "Content-Length: " + body.length() + "\r\n") + "\r\n" + (body == null ? "" : body);
            socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
            // Reads until the broker closes the connection, so this returns only once the reply is
            // complete.
            return new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
        }
    }

    public void close() {
        // The broker is stopped before the VMs it forwards to.
        if (lbb != null) {
            lbb.stop();
        }
        for (Kernel vm : vms) {
            if (vm != null) {
                vm.stop();
            }
        }
    }
}
