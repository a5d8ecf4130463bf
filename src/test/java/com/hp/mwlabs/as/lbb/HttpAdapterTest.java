/*
 * Tests the broker's HTTP side in two ways. Most tests start a Cluster (the broker and two backend
 * VMs, each in a kernel, from copied configuration with free ports and text edits), send raw HTTP
 * requests with Cluster.http and tell which VM answered from the first three characters of the
 * reply body. Others drive HTTPAdapter alone: one feeds it a request context built from a parsed
 * Cookie header, another captures its failure pages in a byte array. A test keeps its running
 * cluster in a field so that the @After method stops its kernels even when an assertion fails.
 */
package com.hp.mwlabs.as.lbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.ResponseContext;
import com.hp.mwlabs.as.io.http.HttpRequestInputStream;
import com.hp.mwlabs.as.io.http.HttpResponseOutputStream;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** HTTP requests through the HTTP listener and the HTTP adapter. */
public class HttpAdapterTest {
    /**
     * A fresh folder for each test; the cluster copies its configuration into it, or into new
     * folders made under it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the cluster held here is closed after the test, so a test that starts a second cluster
     * closes the first itself.
     */
    private Cluster cluster;

    @After
    public void stop() {
        if (cluster != null) {
            cluster.close();
        }
    }

    /**
     * The body is whatever follows the first blank line; with no blank line, indexOf gives -1 and
     * the result starts at index 3.
     */
    private static String body(String reply) {
        return reply.substring(reply.indexOf("\r\n\r\n") + 4);
    }

    /**
     * Each backend starts its reply body with its own id, e.g. "vm1", so four requests give the
     * set of VMs that served them; since plain requests alternate between the two VMs (first
     * test), a one-element set means the cookie steered every request.
     */
    private Set<String> vmsServing(String cookie) throws Exception {
        Set<String> vms = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            vms.add(body(cluster.http("GET", "/app/q", cookie, null)).substring(0, 3));
        }
        return vms;
    }

    @Test
    public void getsAlternateAndAPostArrivesWhole() throws Exception {
        cluster = new Cluster(tmp.getRoot()).start();
        String first = body(cluster.http("GET", "/app/x", null, null));
        String second = body(cluster.http("GET", "/app/x", null, null));
        assertTrue(first.endsWith(" GET /app/x\n") && second.endsWith(" GET /app/x\n"));
        // The two identical GETs were answered by different VMs.
        assertTrue(!first.substring(0, 3).equals(second.substring(0, 3)));
        // 20003 bytes are posted; the reply ends with the request line and the whole body echoed
        // back, so nothing was cut off.
        String posted = "x".repeat(20000) + "end";
        assertTrue(cluster.http("POST", "/app/p", null, posted).endsWith(" POST /app/p\n" + posted));
    }

    @Test
    public void aBackendThatDropsTheRequestIsRetriedOnAnother() throws Exception {
        // A fake backend on a port the system picks: it sends a protocol greeting, reads one line,
        // answers a PING and drops anything else.
        try (ServerSocket backend = new ServerSocket(0)) {
            Thread thread = new Thread(() -> {
                // answers the broker's pings, resets every request
                while (!backend.isClosed()) {
                    try (Socket socket = backend.accept()) {
                        socket.getOutputStream().write("Sapphire_Protocol=Sapphire4.0\n\n".getBytes());
                        String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                        if ("PING".equals(line)) {
                            socket.getOutputStream().write("Hello\n\n\n".getBytes());
                        } else if (line != null) {
                            // Linger on with a zero timeout makes the close at the end of the try
                            // send a reset, so the broker sees the request fail.
                            socket.setSoLinger(true, 0);
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            // Daemon, so a thread blocked in accept cannot keep the JVM alive; closing the
            // ServerSocket makes accept throw, and isClosed then ends the loop.
            thread.setDaemon(true);
            thread.start();
            // The edit puts the fake backend where vm2's URL was; given edits go in before the
            // port edits, so the 20002 replacement leaves it alone. Only vm1 is started.
            cluster = new Cluster(tmp.getRoot(), "sapphire://localhost:20002", "sapphire://localhost:" + backend.getLocalPort());
            cluster.startVM(1);
            cluster.startBroker();
            // With alternation, one of the two requests is first sent to the fake backend; both
            // must still come back from vm1.
            for (int i = 0; i < 2; i++) {
                String reply = cluster.http("GET", "/app/x", null, null);
                assertTrue(reply, reply.endsWith("\r\n\r\nvm1 GET /app/x\n"));
            }
        }
    }

    @Test
    public void qosCookieSelectsTheVMsOfThatQos() throws Exception {
        // The edits turn the broker's qos-level 0 into 1 and give vm1 qos 1 and vm2 qos 2; "url=x"
        // names no VM, so only the qos value steers the choice.
        cluster = new Cluster(tmp.getRoot(), "qos-level=\"0\"", "qos-level=\"1\"",
            "group=\"hpas\" program=\"hpas\" qos=\"0\">\n      <url spec=\"sapphire://localhost:20001", "qos=\"1\">\n      <url spec=\"sapphire://localhost:20001",
            "group=\"hpas\" program=\"hpas\" qos=\"0\">\n      <url spec=\"sapphire://localhost:20002", "qos=\"2\">\n      <url spec=\"sapphire://localhost:20002").start();
        assertEquals(Set.of("vm2"), vmsServing(Cluster.cookie("url=x;qos=2")));
        assertEquals(Set.of("vm1"), vmsServing(Cluster.cookie("url=x;qos=1")));
        cluster.close();
        // Same VMs with qos-level 2 instead of 1: a qos=1 cookie is now served by both VMs. A new
        // folder keeps the first cluster's files apart.
        cluster = new Cluster(tmp.newFolder(), "qos-level=\"0\"", "qos-level=\"2\"",
            "group=\"hpas\" program=\"hpas\" qos=\"0\">\n      <url spec=\"sapphire://localhost:20001", "qos=\"1\">\n      <url spec=\"sapphire://localhost:20001",
            "group=\"hpas\" program=\"hpas\" qos=\"0\">\n      <url spec=\"sapphire://localhost:20002", "qos=\"2\">\n      <url spec=\"sapphire://localhost:20002").start();
        assertEquals(Set.of("vm1", "vm2"), vmsServing(Cluster.cookie("url=x;qos=1")));
    }

    @Test
    public void failurePagesFromTextFileOrDefault() throws Exception {
        // The %s takes the adapter's property element; the edit swaps the empty adapter-manager
        // element for one that sets up an HTTP adapter with that property.
        String adapter = "<adapter-manager class=\"com.hp.mwlabs.as.lbb.AdapterManagerImpl\">"
            + "<adapter class=\"com.hp.mwlabs.as.lbb.HTTPAdapter\"><protocol>http</protocol>%s</adapter></adapter-manager>";
        String reply;
        cluster = new Cluster(tmp.getRoot(), "<adapter-manager class=\"com.hp.mwlabs.as.lbb.AdapterManagerImpl\"/>",
            String.format(adapter, "<property name=\"failureNoContextPathForURIText\" value=\"Nothing here.\"/>")).start();
        // /none matches no application, so the 404 page is sent; the reason phrase and the body
        // both end with the code sentence.
        reply = cluster.http("GET", "/none", null, null);
        assertTrue(reply, reply.startsWith("HTTP/1.1 404 LBB failure message code is 404.\r\n"));
        assertEquals("Nothing here. LBB failure message code is 404.", body(reply));
        cluster.close();
        File page = tmp.newFile("404.html");
        // The page is written outside the cluster's folder and named by a file: URI in the
        // property.
        Files.write(page.toPath(), "<h1>Gone</h1>\n".getBytes());
        cluster = new Cluster(tmp.newFolder(), "<adapter-manager class=\"com.hp.mwlabs.as.lbb.AdapterManagerImpl\"/>",
            String.format(adapter, "<property name=\"failureNoContextPathForURIURL\" value=\"" + page.toURI() + "\"/>")).start();
        // The page's "\n" line end comes back as "\r\n".
        assertEquals("<h1>Gone</h1>\r\n", body(cluster.http("GET", "/none", null, null)));
        cluster.close();
        // With neither property set, the default text is sent.
        cluster = new Cluster(tmp.newFolder()).start();
        assertEquals("Sorry LBB error. LBB failure message code is 404.", body(cluster.http("GET", "/none", null, null)));
    }

    @Test
    public void sessionAffinityCookieGoesToItsVM() throws Exception {
        cluster = new Cluster(tmp.getRoot()).start();
        // port("20002") gives the port that replaced 20002, vm2's listener, so the cookie names
        // vm2.
        assertEquals(Set.of("vm2"), vmsServing(Cluster.cookie("url=sapphire://localhost:" + cluster.port("20002") + ";qos=0")));
    }

    /**
     * Builds a request the way the adapter reads it: an HTTP/1.0 GET with just that Cookie header,
     * headers already parsed, stored with the URI under the context's property names.
     */
    private static RequestContext withCookie(String cookie) throws Exception {
        HttpRequestInputStream in = new HttpRequestInputStream();
        in.setInputStream(new ByteArrayInputStream(("GET /x HTTP/1.0\r\nCookie: " + cookie + "\r\n\r\n").getBytes()), 64);
        in.readHeaders();
        RequestContext request = new RequestContext();
        request.setProperty("$REQUEST_INPUT_STREAM$", in);
        request.setProperty("$URI$", "/x");
        return request;
    }

    @Test
    public void cookieParsing() throws Exception {
        HTTPAdapter adapter = new HTTPAdapter();
        // substring(6) drops "HPLBB=", leaving the Base64 value.
        String value = Cluster.cookie("url=sapphire://h:1;qos=2").substring(6);
        // The cookie is found between others in a "; "-separated header.
        assertEquals(2, adapter.getQOS(withCookie("a=b; HPLBB=" + value + "; c=d")));
        assertEquals("sapphire://h:1", adapter.getSessionAffinityURL(withCookie("HPLBB=" + value)));
        // a longer name that starts with HPLBB is not the HPLBB cookie
        assertEquals(0, adapter.getQOS(withCookie("HPLBBX=" + value)));
        assertEquals(null, adapter.getSessionAffinityURL(withCookie("HPLBBX=" + value)));
        // a name without '=' and a value without qos= give no QOS
        assertEquals(0, adapter.getQOS(withCookie("HPLBB")));
        assertEquals(0, adapter.getQOS(withCookie(Cluster.cookie("url=sapphire://h:1"))));
    }

    @Test
    public void failurePageChoicePerCode() throws Exception {
        Map<String, String> props = new HashMap<>();
        props.put("failureNoURIText", "no-uri");
        props.put("failureNoContextPathForURIText", "no-cp");
        props.put("failureCannotContactText", "no-contact");
        props.put("failureInvalidConfigText", "invalid-config");
        props.put("defaultErrorText", "default");
        HTTPAdapter adapter = new HTTPAdapter();
        adapter.initialize(props, null, "test", "test", 1024);
        // Parallel arrays: codes[i] picks texts[i], e.g. 503 gives failureCannotContactText's
        // "no-contact" and 500 the defaultErrorText.
        int[] codes = {502, 404, 503, 504, 500};
        String[] texts = {"no-uri", "no-cp", "no-contact", "invalid-config", "default"};
        for (int i = 0; i < codes.length; i++) {
            ByteArrayOutputStream wire = new ByteArrayOutputStream();
            HttpResponseOutputStream out = new HttpResponseOutputStream();
            out.setOutputStream(wire, 64);
            ResponseContext response = new ResponseContext();
            response.setProperty("$RESPONSE_OUTPUT_STREAM$", out);
            adapter.processFailure(codes[i], null, new RequestContext(), response);
            // Closed before the bytes are read, so all buffered output reaches wire.
            out.close();
            assertEquals("HTTP/1.0 " + codes[i] + " LBB failure message code is " + codes[i] + ".\r\n\r\n"
                + texts[i] + " LBB failure message code is " + codes[i] + ".", wire.toString());
        }
    }
}
