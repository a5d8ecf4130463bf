/*
 * Exercises the broker's JMX management through the platform MBean server. Most tests start a
 * Cluster, find MBeans in the "lbb" domain by a key pattern, read or set attributes and invoke
 * operations, then check the effect through Sapphire requests (Cluster.get), raw HTTP, the
 * configuration files saved in the cluster's folder, or standard error captured by Kernels.logOf.
 * name() requires the pattern to match exactly one MBean, so MBeans left registered by a cluster
 * that was not closed would make lookups fail; the @After method closes the cluster. The last test
 * builds the algorithm and client objects alone, with no cluster.
 */
package com.hp.mwlabs.as.lbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.mw.as.connector.Connector;
import com.hp.mw.common.util.logging.LogChannel;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Management over JMX: the parts' MBeans, saving and reloading, the protocol mapper, the licence limit. */
public class ManagementTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The platform server is one per JVM, so it sees the MBeans of every cluster this JVM starts.
     */
    private final MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
    private Cluster cluster;

    @After
    public void stop() {
        if (cluster != null) {
            cluster.close();
        }
    }

    /**
     * ",*" lets other keys follow; the failure message lists every lbb MBean, e.g. for a pattern
     * matching none or two.
     */
    private ObjectName name(String pattern) throws Exception {
        Set<ObjectName> names = mbeans.queryNames(new ObjectName("lbb:" + pattern + ",*"), null);
        assertEquals(pattern + " in " + mbeans.queryNames(new ObjectName("lbb:*"), null), 1, names.size());
        return names.iterator().next();
    }

    /**
     * Picks the first operation with that name and argument count and passes its declared
     * parameter types, so overloads are told apart only by arity.
     */
    private Object invoke(String pattern, String operation, Object... args) throws Exception {
        MBeanParameterInfo[] params = Arrays.stream(mbeans.getMBeanInfo(name(pattern)).getOperations())
            .filter(op -> op.getName().equals(operation) && op.getSignature().length == args.length).findFirst().get().getSignature();
        return mbeans.invoke(name(pattern), operation, args, Arrays.stream(params).map(MBeanParameterInfo::getType).toArray(String[]::new));
    }

    /**
     * Paths are relative to the cluster's folder, e.g. "conf/lbb-vmappmap-data.xml".
     */
    private String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(cluster.dir, file).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void everyPartIsAnMBean() throws Exception {
        cluster = new Cluster(tmp.getRoot()).start();
        Set<String> names = new TreeSet<>();
        // Keys are "name/type", e.g. "vm[vm1]/vm"; a part with no name key shows as "null/...".
        for (ObjectName n : mbeans.queryNames(new ObjectName("lbb:*"), null)) {
            names.add(n.getKeyProperty("name") + "/" + n.getKeyProperty("type"));
        }
        for (String expected : new String[] {"lbb/Load Balance Broker Service", "algorithm/algorithm", "sapphire/adapter", "http/adapter",
            "sapphire/client", "vmappmap/lbb-vmappmap-data", "vm[vm1]/vm", "vm[vm2]/vm", "application[/app]/application", "mapper/null"}) {
            assertTrue(expected + " in " + names, names.contains(expected));
        }
        // Two VMs are allowed, the limit the licence test also finds.
        assertEquals(2, mbeans.getAttribute(name("type=Load Balance Broker Service"), "MaxVMs"));
    }

    @Test
    public void applicationsAreManagedAndTheMapIsSaved() throws Exception {
        // A folder name with a space checks that saving and reloading work with such paths.
        cluster = new Cluster(tmp.newFolder("a b")).start();
        // The four nulls fill the operation's remaining parameters.
        invoke("type=lbb-vmappmap-data", "addApplication", "/shop", null, null, null, null);
        invoke("type=lbb-vmappmap-data", "addVMToApplication", "vm1", "/shop");
        assertTrue(cluster.get("/shop/x").endsWith("vm1 GET /shop/x\n"));
        invoke("type=lbb-vmappmap-data", "removeApplication", "/shop");
        assertTrue(cluster.get("/shop/x").startsWith("HTTP/1.0 404 "));
        // vm2 leaves /app only: AllVMIds below still lists both VMs.
        invoke("type=lbb-vmappmap-data", "removeVMFromApplication", "vm2", "/app");
        invoke("type=lbb-vmappmap-data", "saveXMLFile");
        String saved = read("conf/lbb-vmappmap-data.xml");
        assertFalse(saved, saved.contains("vm-idref=\"vm2\""));
        // Reloads the map just saved; three requests in a row reach vm1, which alternation between
        // two VMs would not give if vm2 still served /app.
        invoke("type=lbb-vmappmap-data", "refreshApplicationData");
        for (int i = 0; i < 3; i++) {
            assertTrue(cluster.get("/app/x").endsWith("vm1 GET /app/x\n"));
        }
        assertEquals(Arrays.asList("vm1", "vm2"), new TreeSet<>(Arrays.asList((String[]) mbeans.getAttribute(name("type=lbb-vmappmap-data"), "AllVMIds"))).stream().toList());
        File txt = new File(cluster.dir, "appserver.txt");
        // The target is a URI string, so the space in the folder name is encoded.
        invoke("type=lbb-vmappmap-data", "saveAppServerTxt", txt.toURI().toString());
        String text = read("appserver.txt");
        assertTrue(text, text.startsWith("[/app]\n"));
        assertTrue(text, text.contains("group=hpas\n") && text.contains("id=vm1\n") && text.contains("host=localhost:" + cluster.port("20001") + "\n"));
    }

    @Test
    public void savedBrokerConfigurationRestartsTheSame() throws Exception {
        // The edits set a 1.5 s retry duration and a client cache limit of 3, so the saved file
        // can be checked for values that differ from the defaults.
        cluster = new Cluster(tmp.getRoot(), "max-retry-duration=\"PT30S\"", "max-retry-duration=\"PT1.5S\"",
            "<client class=\"com.hp.mwlabs.as.lbb.SapphireClient\"/>", "<client class=\"com.hp.mwlabs.as.lbb.SapphireClient\" cache-limit=\"3\"/>").start();
        invoke("type=Load Balance Broker Service", "saveLBBConfig");
        String saved = read("conf/lbb-service.xml");
        // The activation element with the agent port Cluster added must survive the save.
        for (String part : new String[] {cluster.edits.get(Cluster.ACTIVATION),
            "max-retry-duration=\"PT1.5S\"", "<chooser class=\"com.hp.mwlabs.as.lbb.RoundRobinChooser\"/>",
            "lbb-vmappmap-data.xml\"", "<protocol>sapphire</protocol>", "<protocol>http</protocol>", "cache-limit=\"3\"",
            "<license url=\"file:"}) {
            assertTrue(part + " in " + saved, saved.contains(part));
        }
        String log = Kernels.logOf(() -> invoke("type=Load Balance Broker Service", "logAllState"));
        assertTrue(log, log.contains("logVMState") && log.contains("vm1") && log.contains("vm2"));
        // The broker restarts from its folder, whose service file is the one just saved, so the
        // attributes read next come from it: PT1.5S is 1500 ms.
        cluster.lbb.stop();
        cluster.startBroker();
        assertEquals(1500, mbeans.getAttribute(name("type=algorithm"), "MaxRetryDuration"));
        assertEquals(3, mbeans.getAttribute(name("type=client"), "CacheLimit"));
        assertTrue(cluster.get("/app/x").contains(" GET /app/x\n"));
    }

    @Test
    public void maxRetryDurationSetOverJmxTakesEffect() throws Exception {
        cluster = new Cluster(tmp.getRoot()).start();
        // 500 ms retry; with both VMs stopped the request gives 503, and the 5 s bound checks it
        // came back soon.
        mbeans.setAttribute(name("type=algorithm"), new Attribute("MaxRetryDuration", 500));
        cluster.stopVM(1);
        cluster.stopVM(2);
        long start = System.currentTimeMillis();
        assertTrue(cluster.get("/app/x").startsWith("HTTP/1.0 503 "));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void anApplicationAddedToTheFileIsPickedUp() throws Exception {
        cluster = new Cluster(tmp.getRoot()).start();
        // Checks the map file every 100 ms.
        mbeans.setAttribute(name("type=lbb-vmappmap-data"), new Attribute("CheckConfigFrequency", 100L));
        // Sleeping past a second makes the rewritten file's time differ from the one loaded at
        // start.
        Thread.sleep(1100); // file times may count whole seconds
        File map = new File(cluster.dir, "conf/lbb-vmappmap-data.xml");
        Files.write(map.toPath(), read("conf/lbb-vmappmap-data.xml").replace("</applications>",
            "<application context-path=\"/new\"><vm-ref vm-idref=\"vm2\"/></application></applications>").getBytes(StandardCharsets.UTF_8));
        // Waits up to 5 s for the new /new application to stop answering 404.
        Kernels.await(5000, () -> !cluster.get("/new/x").contains(" 404 "));
        assertTrue(cluster.get("/new/x").endsWith("vm2 GET /new/x\n"));
    }

    @Test
    public void fileChangesArePickedUpAfterASaveThatWorkedOrFailed() throws Exception {
        cluster = new Cluster(tmp.getRoot()).start();
        mbeans.setAttribute(name("type=lbb-vmappmap-data"), new Attribute("CheckConfigFrequency", 100L));
        File map = new File(cluster.dir, "conf/lbb-vmappmap-data.xml");
        String text = read("conf/lbb-vmappmap-data.xml");
        Files.delete(map.toPath());
        // A folder where the file was makes the next save fail.
        map.mkdir(); // the save cannot write a folder
        try {
            invoke("type=lbb-vmappmap-data", "saveXMLFile");
            fail("saved to a folder");
        } catch (Exception e) {
            // the save failed
        }
        // After the failed save the folder goes; each loop writes the file with one more
        // application, waits until it is served, then saves, so a change must be picked up both
        // after the failed save (/new) and after a good one (/newer).
        Files.delete(map.toPath());
        for (String path : new String[] {"/new", "/newer"}) {
            Thread.sleep(1100); // file times may count whole seconds
            Files.write(map.toPath(), text.replace("</applications>",
                "<application context-path=\"" + path + "\"><vm-ref vm-idref=\"vm2\"/></application></applications>").getBytes(StandardCharsets.UTF_8));
            Kernels.await(5000, () -> !cluster.get(path + "/x").contains(" 404 "));
            assertTrue(path, cluster.get(path + "/x").endsWith("vm2 GET " + path + "/x\n"));
            invoke("type=lbb-vmappmap-data", "saveXMLFile");
        }
    }

    @Test
    public void theVMsInUseStayManagedAfterAReloadThatFailed() throws Exception {
        cluster = new Cluster(tmp.getRoot()).start();
        // Ten minutes between checks, so only the explicit refresh below reloads.
        mbeans.setAttribute(name("type=lbb-vmappmap-data"), new Attribute("CheckConfigFrequency", 600000L)); // no reload but ours
        File map = new File(cluster.dir, "conf/lbb-vmappmap-data.xml");
        // A second /app application makes the file one the refresh rejects: it returns false.
        Files.write(map.toPath(), read("conf/lbb-vmappmap-data.xml").replace("</applications>",
            "<application context-path=\"/app\"><vm-ref vm-idref=\"vm1\"/></application></applications>").getBytes(StandardCharsets.UTF_8));
        assertEquals(false, invoke("type=lbb-vmappmap-data", "refreshApplicationData"));
        // once its monitor's first ping is in, so that the ping does not undo the disable
        Kernels.await(3000, () -> mbeans.getAttribute(name("name=vm[vm2]"), "State").equals(5));
        // vm2 is disabled through its MBean after the failed reload; requests then all go to vm1,
        // so the VM in use still answers to it.
        invoke("name=vm[vm2]", "disable");
        for (int i = 0; i < 3; i++) {
            assertTrue(cluster.get("/app/x").endsWith("vm1 GET /app/x\n"));
        }
    }

    @Test
    public void aVMAddedOverJmxServesItsSessions() throws Exception {
        // The edits take vm2 out of /app and out of the VM list, so vm2 exists only once addVM
        // creates it.
        cluster = new Cluster(tmp.getRoot(), "<vm-ref vm-idref=\"vm2\"/>", "",
            "<vm vm-id=\"vm2\" group=\"hpas\" program=\"hpas\" qos=\"0\">\n      <url spec=\"sapphire://localhost:20002\"/>\n    </vm>", "").start();
        invoke("type=lbb-vmappmap-data", "addVM", "vm2", null, null, null, null);
        String url = "sapphire://localhost:" + cluster.port("20002");
        ((VMImpl) ((VMAppMapImpl) cluster.broker().m_vmAppMap).getVM("vm2")).addURL(url);
        // addVM got no URL, so one was added on the VM directly just before; the cookie then names
        // that URL, and each request reaches vm2.
        invoke("type=lbb-vmappmap-data", "addVMToApplication", "vm2", "/app");
        Connector connector = new Connector();
        connector.setCookie(Cluster.cookie("url=" + url + ";qos=0"));
        for (int i = 0; i < 3; i++) {
            assertTrue(cluster.get(connector, "/app/s").endsWith("vm2 GET /app/s\n"));
        }
    }

    /**
     * Sends a bare request line with any protocol name to the HTTP listener and reads until the
     * broker closes the connection.
     */
    private String raw(String protocol) throws Exception {
        try (Socket socket = new Socket("localhost", Integer.parseInt(cluster.port("8080")))) {
            socket.getOutputStream().write(("GET /app/m " + protocol + "\r\n\r\n").getBytes());
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void mapperMappingsAreAddedAndRemoved() throws Exception {
        // The edit adds a "recorder" service ahead of the sapphire-listener as a second mapping
        // target.
        cluster = new Cluster(tmp.getRoot(), "<service name=\"sapphire-listener\"",
            "<service name=\"recorder\" class=\"com.hp.mwlabs.as.lbb.RecordingContainer\"/><service name=\"sapphire-listener\"").start();
        // The first request is made under log capture, the second for its reply: an unknown
        // protocol gets 404 and log message 401 naming it.
        String log = Kernels.logOf(() -> raw("FOO/1.0"));
        String reply = raw("FOO/1.0");
        assertTrue(reply, reply.startsWith("FOO/1.0 404 Not Found"));
        assertTrue(log, log.contains("ProtocolMapperService#401 [FOO/1.0]"));
        // a second mapping of the protocol replaces the first
        assertEquals(true, invoke("name=mapper", "addMapping", "FOO/1.0", "recorder"));
        assertEquals(true, invoke("name=mapper", "addMapping", "FOO/1.0", "lbb"));
        // The mapping is written to the mapper's file, with only the latest container.
        assertTrue(read("conf/protocol-mapper.xml").contains("<protocol-mapping container=\"lbb\" protocol=\"FOO/1.0\"/>"));
        assertFalse(read("conf/protocol-mapper.xml").contains("recorder"));
        // the broker's mapper now hands it to the LBB, which forwards it to a VM (whose own mapper has no such protocol)
        assertTrue(raw("FOO/1.0").startsWith("FOO/1.0 200 OK"));
        assertEquals(true, invoke("name=mapper", "removeMapping", "FOO/1.0"));
        assertFalse(read("conf/protocol-mapper.xml").contains("FOO/1.0"));
        assertTrue(raw("FOO/1.0").startsWith("FOO/1.0 404 Not Found"));
        // Removing a mapping that is gone returns false.
        assertEquals(false, invoke("name=mapper", "removeMapping", "FOO/1.0"));
    }

    @Test
    public void theRefusedLicenceLeavesTwoVMs() throws Exception {
        // The edit adds a third VM, vm3, so the map holds one VM more than the limit of two.
        cluster = new Cluster(tmp.getRoot(), "</vms>", "<vm vm-id=\"vm3\"><url spec=\"sapphire://localhost:1\"/></vm></vms>");
        cluster.startVM(1);
        cluster.startVM(2);
        // The broker is started alone under log capture, after the two VMs, so its startup
        // warnings land in the log.
        String log = Kernels.logOf(cluster::startBroker);
        assertTrue(log, log.contains("readLicenseFileError") && log.contains("maxVMsExceededWarning [3, 2]"));
        assertEquals(2, ((String[]) mbeans.getAttribute(name("type=lbb-vmappmap-data"), "AllVMIds")).length);
        assertEquals(2, mbeans.getAttribute(name("type=Load Balance Broker Service"), "MaxVMs"));
        try {
            // The limit cannot be set over JMX: the attribute is not writable there.
            mbeans.setAttribute(name("type=lbb-vmappmap-data"), new Attribute("MaxVMs", 5));
            fail("MaxVMs was set over JMX");
        } catch (AttributeNotFoundException e) {
            // read only: the licence alone sets it
        }
        // A reload hits the same limit and again keeps two VMs.
        log = Kernels.logOf(() -> invoke("type=lbb-vmappmap-data", "refreshApplicationData"));
        assertTrue(log, log.contains("maxVMsExceededWarning [3, 2]"));
        assertEquals(2, ((String[]) mbeans.getAttribute(name("type=lbb-vmappmap-data"), "AllVMIds")).length);
        File other = tmp.newFile("other.lic");
        Files.write(other.toPath(), "com.hp.max=5\n".getBytes());
        log = Kernels.logOf(() -> {
            // A licence file that reads as an error, named in the log, leaves the limit at 2 on
            // both MBeans.
            mbeans.setAttribute(name("type=Load Balance Broker Service"), new Attribute("LicenseURL", other.toURI().toURL()));
            return null;
        });
        assertTrue(log, log.contains("readLicenseFileError") && log.contains("other.lic"));
        assertEquals(2, mbeans.getAttribute(name("type=Load Balance Broker Service"), "MaxVMs"));
        assertEquals(2, mbeans.getAttribute(name("type=lbb-vmappmap-data"), "MaxVMs"));
    }

    @Test
    public void durationsAreWrittenInSeconds() throws Exception {
        AlgorithmImpl algorithm = new AlgorithmImpl();
        algorithm.setMaxRetryDuration(1500);
        SapphireClient client = new SapphireClient();
        client.setReadTimeout(80000);
        javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        org.w3c.dom.Document doc = factory.newDocumentBuilder().newDocument();
        // 1500 ms is written as ISO-8601 seconds, "PT1.5S"; 80000 ms below as "PT80S".
        assertEquals("PT1.5S", ((org.w3c.dom.Element) algorithm.getConfigurationNode(doc)).getAttribute("max-retry-duration"));
        assertEquals("PT80S", ((org.w3c.dom.Element) client.getConfigurationNode(doc)).getAttribute("read-timeout"));
    }
}
