package com.hp.mwlabs.as.lbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mw.as.RequestContext;
import com.hp.mw.as.connector.Connector;
import com.hp.mw.as.lbb.VM;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The core job: Sapphire requests through the listener, mapper, LBB and the backend VMs. */
public class SapphireBalancingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Cluster cluster;

    @After
    public void stop() {
        if (cluster != null) {
            cluster.close();
        }
    }

    private Cluster start(String... edits) throws Exception {
        cluster = new Cluster(tmp.getRoot(), edits).start();
        return cluster;
    }

    private static String vmOf(String reply) {
        return reply.substring(reply.indexOf("\r\n\r\n") + 4, reply.indexOf(' ', reply.indexOf("\r\n\r\n")));
    }

    private static String cookie(String url) {
        return Cluster.cookie("url=" + url + ";qos=0");
    }

    @Test
    public void roundRobinAlternatesAndRepliesAreWhatTheVMWrote() throws Exception {
        start();
        List<String> vms = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            String reply = cluster.get("/app/x");
            vms.add(vmOf(reply));
            String direct = new String(new Connector().send(
                new URL("sapphire://localhost:" + cluster.port(vmOf(reply).equals("vm1") ? "20001" : "20002")), "/app/x"), "ISO-8859-1");
            assertEquals(direct, reply);
        }
        assertTrue(vms.get(0).equals("vm1") || vms.get(0).equals("vm2"));
        for (int i = 1; i < 4; i++) {
            assertTrue(vms.toString(), !vms.get(i).equals(vms.get(i - 1)));
        }
        assertTrue(cluster.get("/app/x").startsWith("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nvm"));
    }

    @Test
    public void randomChooserAnswersFromAVM() throws Exception {
        start("RoundRobinChooser", "RandomChooser");
        for (int i = 0; i < 4; i++) {
            assertTrue(vmOf(cluster.get("/app/r")).startsWith("vm"));
        }
    }

    @Test
    public void postBodyIsEchoed() throws Exception {
        start();
        Connector connector = new Connector();
        connector.setPost("a=1&b=two".getBytes());
        assertTrue(cluster.get(connector, "/app/form?c=3").endsWith(" POST /app/form?c=3\na=1&b=two"));
    }

    @Test
    public void nonAsciiTextKeepsTheBodyInPlace() throws Exception {
        start();
        Connector connector = new Connector();
        connector.setPost("a=1&b=two".getBytes());
        String reply = cluster.get(connector, "/app/form?c=\u00e9");
        assertTrue(reply, reply.endsWith(" POST /app/form?c=\u00e9\na=1&b=two"));
    }

    @Test
    public void postDataEndingEarlyFailsTheSend() throws Exception {
        cluster = new Cluster(tmp.getRoot());
        cluster.startVM(1);
        SapphireConnection connection = new SapphireConnection(new URL("sapphire://localhost:" + cluster.port("20001")), null, 5000, 5000);
        try {
            connection.sendRequest(new RequestContext(), 10, new ByteArrayInputStream("abc".getBytes()));
            fail("sent 3 bytes as 10");
        } catch (EOFException e) {
            // the post data ended early
        } finally {
            connection.close(null);
        }
    }

    /** Sends a Sapphire request of these environment entries and returns the reply. */
    private String raw(String... env) throws Exception {
        String entries = String.join("\u0004", env) + "\u0004";
        try (Socket socket = new Socket("localhost", cluster.lbbPort)) {
            socket.getOutputStream().write(("Env-Length = " + entries.length() + "\nPost-Length = 0\n\n" + entries).getBytes("ISO-8859-1"));
            return new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
        }
    }

    @Test
    public void aFailingAdapterReleasesTheVMAndItsPooledConnection() throws Exception {
        start("<client class=\"com.hp.mwlabs.as.lbb.SapphireClient\"/>", "<client class=\"com.hp.mwlabs.as.lbb.SapphireClient\" cache-limit=\"4\"/>");
        // without REQUEST_METHOD the adapter fails on the request's headers
        assertTrue(raw("SERVER_PROTOCOL=HTTP/1.0", "PATH_INFO=/app/x").contains(" 503 "));
        for (Object vm : ((VMAppMapImpl) cluster.broker().m_vmAppMap).getVMMap().values()) {
            assertEquals(0, ((VM) vm).getNumNotReleased());
        }
        assertEquals(1, ((ClientManagerImpl) cluster.broker().m_clientManager).getCacheSize(null));
        for (int i = 0; i < 2; i++) {
            assertTrue(cluster.get("/app/x").endsWith(" GET /app/x\n"));
        }
    }

    @Test
    public void aRequestWithoutPathInfoHasTheURISlash() throws Exception {
        start("port=\"20000\" container=\"mapper\"", "port=\"20000\" container=\"recorder\"", "<service name=\"sapphire-listener\"",
            "<service name=\"recorder\" class=\"com.hp.mwlabs.as.lbb.RecordingContainer\"/><service name=\"sapphire-listener\"");
        raw("SERVER_PROTOCOL=HTTP/1.0", "REQUEST_METHOD=GET");
        assertEquals("/", RecordingContainer.last.getProperty("$URI$"));
    }

    @Test
    public void aClientClosingBeforeItsFirstLineIsLogged() throws Exception {
        start();
        String log = Kernels.logOf("SapphireRequestHandler#103", () -> {
            try (Socket socket = new Socket("localhost", cluster.lbbPort)) {
                return socket.getInputStream().readNBytes(31); // the handshake
            }
        });
        assertTrue(log, log.contains("SapphireRequestHandler#103") && !log.contains("NullPointerException"));
    }

    @Test
    public void persistentFrontConnectionCarriesSeveralRequests() throws Exception {
        start();
        List replies = new Connector().sendPersistent(new URL("sapphire://localhost:" + cluster.lbbPort), "/app/p", 3);
        assertEquals(3, replies.size());
        Set<String> vms = new HashSet<>();
        for (Object reply : replies) {
            String text = new String((byte[]) reply, "ISO-8859-1");
            assertTrue(text, text.endsWith(" GET /app/p\n"));
            vms.add(vmOf(text));
        }
        assertEquals(2, vms.size());
    }

    @Test
    public void pooledBackendConnectionsAreReused() throws Exception {
        start("<client class=\"com.hp.mwlabs.as.lbb.SapphireClient\"/>", "<client class=\"com.hp.mwlabs.as.lbb.SapphireClient\" cache-limit=\"4\"/>");
        String last = "";
        for (int i = 0; i < 6; i++) {
            String vm = vmOf(cluster.get("/app/pool"));
            assertTrue(!vm.equals(last));
            last = vm;
        }
        ClientManagerImpl clients = (ClientManagerImpl) cluster.broker().m_clientManager;
        assertEquals(4, clients.getCacheLimit(null));
        assertEquals(2, clients.getTotalConnections(null));
    }

    @Test
    public void sessionAffinityByCookieOrURIAndFallback() throws Exception {
        start();
        String vm2 = "sapphire://localhost:" + cluster.port("20002");
        Connector connector = new Connector();
        connector.setCookie(cookie(vm2));
        for (int i = 0; i < 3; i++) {
            assertEquals("vm2", vmOf(cluster.get(connector, "/app/s")));
        }
        String inURI = "/app/s;hplbb=" + cookie(vm2).substring("HPLBB=".length());
        assertEquals("vm2", vmOf(cluster.get(inURI)));
        assertEquals("vm2", vmOf(cluster.get(inURI)));
        connector.setCookie(cookie("sapphire://localhost:1"));
        Set<String> vms = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            vms.add(vmOf(cluster.get(connector, "/app/s")));
        }
        assertEquals(2, vms.size());
    }

    @Test
    public void unknownPathAnswers404AndApplicationWithoutVMs504() throws Exception {
        start("</applications>", "<application context-path=\"/empty\"/></applications>");
        String reply = cluster.get("/nothing/here");
        assertTrue(reply, reply.startsWith("HTTP/1.0 404 LBB failure message code 404\r\n"));
        assertTrue(reply.endsWith("Sorry LBB errorLBB failure message code 404"));
        assertTrue(cluster.get("/empty/x").startsWith("HTTP/1.0 504 "));
    }

    @Test
    public void noRunningVMAnswers503AfterTheRetries() throws Exception {
        start("PT30S", "PT3S");
        cluster.stopVM(1);
        cluster.stopVM(2);
        long start = System.currentTimeMillis();
        String reply = cluster.get("/app/x");
        assertTrue(reply, reply.startsWith("HTTP/1.0 503 "));
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }

    @Test
    public void aStoppedVMIsMarkedDownAndComesBack() throws Exception {
        start();
        VM vm2 = (VM) ((VMAppMapImpl) cluster.broker().m_vmAppMap).getVMMap().get("vm2");
        cluster.stopVM(2);
        for (int i = 0; i < 4; i++) {
            assertEquals("vm1", vmOf(cluster.get("/app/h")));
        }
        assertEquals(2, vm2.getState());
        ((VMImpl) vm2).setMonitorDelay(100);
        ((VMImpl) vm2).enable(); // wakes the monitor from its first, long wait; it pings every 100 ms from then on
        cluster.startVM(2);
        Kernels.await(5000, () -> vm2.getState() == 5);
        Set<String> vms = new HashSet<>();
        vms.add(vmOf(cluster.get("/app/h")));
        vms.add(vmOf(cluster.get("/app/h")));
        assertEquals(2, vms.size());
    }

    @Test
    public void cgiNamesAreTranslatedUnlessHPNOTCGI() throws Exception {
        start();
        Connector connector = new Connector();
        connector.setCookie(cookie("sapphire://localhost:" + cluster.port("20002")));
        String reply = cluster.get(connector, "/app/q?a=1");
        assertTrue(reply, reply.endsWith("\r\n\r\nvm2 GET /app/q?a=1\n"));
        connector.setNotCgi(true);
        Set<String> vms = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            reply = cluster.get(connector, "/app/q?a=1");
            assertTrue(reply, reply.endsWith(" GET /app/q\n"));
            vms.add(vmOf(reply));
        }
        assertEquals(2, vms.size());
    }
}
