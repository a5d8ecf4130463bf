/*
 * Tests the broker with Sapphire over SSL, both towards the backend VMs and on its own front
 * listener. Two PKCS12 key stores are made once per class with the JDK's keytool. The JVM-wide
 * javax.net.ssl properties point at the first store, as both key store and trust store. Each test
 * then starts a Cluster from edit strings given in pairs, a plain form followed by its SSL form.
 * After every test, stop clears the static SapphiresURLConnection socket factory, so a factory one
 * test swaps in does not carry into the next.
 */
package com.hp.mwlabs.as.lbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mw.as.connector.Connector;
import com.hp.mw.as.lbb.VM;
import com.hp.mwlabs.as.services.listeners.JsseSslSocketFactory;
import com.hp.mwlabs.common.net.sapphires.SapphiresURLConnection;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Sapphire over SSL: to the backends and at the broker's front. */
public class SslTest {
    @ClassRule
    public static TemporaryFolder stores = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File keyStore;
    private static File otherStore;
    private Cluster cluster;

    /**
     * Runs keytool from java.home to make a new RSA 2048 key pair under alias lbb. inheritIO shows
     * keytool's output in the test log. The exit status must be 0, so a failed generation fails
     * the class setup instead of leaving an empty store.
     */
    private static File keytool(String name, String dname) throws Exception {
        File store = new File(stores.getRoot(), name);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "lbb",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, p.waitFor());
        return store;
    }

    @BeforeClass
    public static void makeStores() throws Exception {
        // CN=localhost matches the host every test connects to.
        keyStore = keytool("lbb.p12", "CN=localhost");
        // This store holds a different certificate, so a trust store made from it does not trust
        // the lbb certificate.
        otherStore = keytool("other.p12", "CN=other");
        System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "secret");
        // The key store is also the trust store, so its self-signed certificate is trusted by
        // every client and server in this JVM.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    }

    @After
    public void stop() {
        SapphiresURLConnection.setSocketFactory(null);
        if (cluster != null) {
            cluster.close();
        }
    }

    /** Backends on SSL listeners, and an application whose VMs have sapphires URLs. */
    private Cluster sslBackends(String... more) throws Exception {
        // Four pairs: both backend listeners are turned to SSL, and the VM URLs and protocol
        // attribute are turned from sapphire to sapphires.
        String[] edits = {
            "port=\"20001\" container=\"mapper\"", "port=\"20001\" ssl=\"true\" container=\"mapper\"",
            "port=\"20002\" container=\"mapper\"", "port=\"20002\" ssl=\"true\" container=\"mapper\"",
            "sapphire://localhost:", "sapphires://localhost:",
            "protocol=\"sapphire\"", "protocol=\"sapphires\""};
        String[] all = new String[edits.length + more.length];
        System.arraycopy(edits, 0, all, 0, edits.length);
        // The caller's edits go after the fixed ones; for example, with "PT30S", "PT2S" the array
        // holds 10 strings.
        System.arraycopy(more, 0, all, edits.length, more.length);
        return new Cluster(tmp.getRoot(), all);
    }

    @Test
    public void requestsAlternateOverSslBackends() throws Exception {
        cluster = sslBackends().start();
        Set<String> vms = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            String reply = cluster.get("/app/s");
            assertTrue(reply, reply.contains(" GET /app/s\n"));
            // Takes the three characters after the header's blank line, e.g. "vm1" from
            // "...\r\n\r\nvm1 GET /app/s\n".
            vms.add(reply.substring(reply.indexOf("\r\n\r\n") + 4, reply.indexOf("\r\n\r\n") + 7));
        }
        assertEquals(2, vms.size());
        for (Object vm : ((VMAppMapImpl) cluster.broker().m_vmAppMap).getVMMap().values()) {
            // Each VM's first URL must use the sapphires scheme, and a direct ping to it must
            // succeed over SSL.
            assertTrue(((VMImpl) vm).getURLStrings()[0].startsWith("sapphires://"));
            assertTrue(((VMImpl) vm).ping());
        }
    }

    @Test
    public void sslFrontListenerTakesTheSapphiresPath() throws Exception {
        // The front listener on port 20000 is switched to SSL and to the recorder container, and
        // the RecordingContainer service is added before sapphire-listener. A request then passes
        // through the recorder, and the recorder hands it on to the mapper.
        cluster = new Cluster(tmp.getRoot(), "port=\"20000\" container=\"mapper\"",
            "port=\"20000\" ssl=\"true\" container=\"recorder\"",
            "<service name=\"sapphire-listener\"",
            "<service name=\"recorder\" class=\"com.hp.mwlabs.as.lbb.RecordingContainer\"/><service name=\"sapphire-listener\"").start();
        URL front = new URL("sapphires://localhost:" + cluster.lbbPort);
        String first = new String(new Connector().send(front, "/app/f"), "ISO-8859-1");
        String second = new String(new Connector().send(front, "/app/f"), "ISO-8859-1");
        assertTrue(first.contains(" GET /app/f\n") && second.contains(" GET /app/f\n"));
        // Different replies show the two requests were answered by different VMs.
        assertTrue(!first.equals(second));
        assertEquals("sapphires", RecordingContainer.last.getProperty("$LBBPROTOCOL$"));
        assertEquals("true", RecordingContainer.last.getProperty("$SECURE$"));
    }

    @Test
    public void untrustedBackendsAreMarkedDownAndTheRequestAnswers503() throws Exception {
        cluster = sslBackends("PT30S", "PT2S").start();
        // the monitors' first pings set up the shared factory; let them finish before it is swapped
        for (Object vm : ((VMAppMapImpl) cluster.broker().m_vmAppMap).getVMMap().values()) {
            Kernels.await(5000, () -> ((VM) vm).getState() == 5);
        }
        Properties props = new Properties();
        props.setProperty("trustStoreFile", otherStore.getPath());
        props.setProperty("trustStorePassword", "secret");
        // A socket factory whose only trust store is other.p12. Once installed as the sapphires
        // factory, the handshake with each backend fails its certificate check.
        JsseSslSocketFactory untrusting = new JsseSslSocketFactory();
        untrusting.initialize(props);
        SapphiresURLConnection.setSocketFactory(untrusting);
        String reply = cluster.get("/app/u");
        assertTrue(reply, reply.startsWith("HTTP/1.0 503 "));
        for (Object vm : ((VMAppMapImpl) cluster.broker().m_vmAppMap).getVMMap().values()) {
            // Every VM must end in state 2 after the failed handshakes.
            assertEquals(2, ((VM) vm).getState());
        }
    }

    @Test
    public void socketFactoryFallsBackToDefaultsAndRefusesAWrongPassword() throws Exception {
        cluster = sslBackends().start();
        JsseSslSocketFactory factory = new JsseSslSocketFactory();
        // With empty properties, the test expects the handshake with an SSL backend to complete on
        // defaults, such as the JVM-wide stores set in makeStores.
        factory.initialize(new Properties());
        try (Socket socket = factory.createSocket("localhost", Integer.parseInt(cluster.port("20001")))) {
            ((SSLSocket) socket).startHandshake();
        }
        Properties props = new Properties();
        props.setProperty("keyStoreFile", keyStore.getPath());
        props.setProperty("keyStorePassword", "wrong");
        try {
            // A wrong key store password must make initialize throw an IllegalStateException whose
            // message mentions the password.
            new JsseSslSocketFactory().initialize(props);
            fail("a wrong password was taken");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("password"));
        }
    }
}
