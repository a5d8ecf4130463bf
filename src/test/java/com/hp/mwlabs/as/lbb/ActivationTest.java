/*
 * Tests the activation classes that start, stop and ping VMs through a DAL agent. A fresh agent is
 * started on two ports before each test: httpPort is given to the HTTP activations and socketPort
 * to the others. Some tests build a Cluster in a temporary folder and watch vm2's MBean on the
 * platform MBean server. Others drive an activation class directly against a VMImpl. The tests
 * compare the texts the agent records with the launch, process and destroy commands they expect.
 */
package com.hp.mwlabs.as.lbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.mw.as.dal.DalAgent;
import com.sun.net.httpserver.HttpServer;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starting and stopping VMs through the DAL agent. */
public class ActivationTest {
    /**
     * A fresh folder per test, passed to each Cluster as its root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
    private int httpPort;
    private int socketPort;
    private DalAgent dal;
    private Cluster cluster;

    @Before
    public void startDal() throws Exception {
        httpPort = Kernels.freePort();
        socketPort = Kernels.freePort();
        dal = new DalAgent(httpPort, socketPort);
        dal.start();
    }

    /**
     * Runs even when a test fails; cluster stays null in tests that never build one.
     */
    @After
    public void stop() throws Exception {
        dal.stop();
        if (cluster != null) {
            cluster.close();
        }
    }

    /** The broker with vm2 given a JMX URL and a configuration, and the activation named. */
    private Cluster cluster(String activation, int port) throws Exception {
        // The asserted launch texts carry jmxport=9002 and cfg=vm2.cfg, which only these extra
        // attributes and the hpjmx URL supply. The three-argument Cluster in
        // anActivationWithoutAClassTakesItsPort gives a launch without them.
        return new Cluster(tmp.getRoot(), Cluster.ACTIVATION,
            "<activation class=\"com.hp.mwlabs.as.lbb." + activation + "\" port=\"" + port + "\"/>",
            "vm-id=\"vm2\" group", "vm-id=\"vm2\" config=\"vm2.cfg\" group",
            "<url spec=\"sapphire://localhost:20002\"/>", "<url spec=\"sapphire://localhost:20002\"/><url spec=\"hpjmx://localhost:9002\"/>");
    }

    private ObjectName vm2() throws Exception {
        // Takes the first matching name; the iterator throws NoSuchElementException if vm2's MBean
        // is not registered yet.
        return mbeans.queryNames(new ObjectName("lbb:name=vm[vm2],*"), null).iterator().next();
    }

    private int state() {
        try {
            // Wraps the checked JMX exceptions so state() can be called inside the await
            // conditions.
            return (Integer) mbeans.getAttribute(vm2(), "State");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void dalLaunchesAStoppedVMThatStartsUntilItAnswers() throws Exception {
        cluster = cluster("HTTPActivationImpl", httpPort);
        cluster.startVM(1);
        cluster.startBroker();
        // Only VM 1 is started, so the expected text is the key=value launch of the stopped vm2.
        String launch = "launch hpas port=" + cluster.port("20002") + " embeddorName=vm2 jmxport=9002 cfg=vm2.cfg group=hpas";
        Kernels.await(3000, () -> dal.getReceived().contains(launch));
        assertTrue(dal.getReceived().toString(), dal.getReceived().contains(launch));
        // The state must reach 3 after the launch and 5 once vm2 runs. MonitorDelay is set to 100
        // first so that the change is seen within the wait.
        Kernels.await(1000, () -> state() == 3);
        assertEquals(3, state());
        mbeans.setAttribute(vm2(), new Attribute("MonitorDelay", 100L));
        cluster.startVM(2);
        Kernels.await(15000, () -> state() == 5);
        assertEquals(5, state());
    }

    @Test
    public void lbbActivationSendsTheScrambledCommandAndLogsAFailure() throws Exception {
        cluster = cluster("LBBActivationImpl", socketPort);
        cluster.startVM(1);
        cluster.startBroker();
        // Unlike the HTTP form, this activation sends dash-style arguments.
        String command = "hpas -port " + cluster.port("20002") + " -embeddorName vm2 -jmxport 9002 -cfg vm2.cfg -group hpas";
        Kernels.await(3000, () -> dal.getReceived().contains(command));
        assertTrue(dal.getReceived().toString(), dal.getReceived().contains(command));
        Kernels.await(1000, () -> state() == 3);
        assertEquals(3, state());
        // Once the agent is stopped, requestStart must return normally and add nothing to what the
        // agent received.
        dal.stop();
        int received = dal.getReceived().size();
        mbeans.invoke(vm2(), "requestStart", null, null); // the failure is logged, not thrown
        assertEquals(dal.getReceived().toString(), received, dal.getReceived().size());
    }

    private VMImpl vm(String... urls) throws Exception {
        VMImpl vm = new VMImpl();
        // Only id and group are given. The URLs added after supply the port and jmxport seen in
        // the commands, going by the text asserted in oldActivationStartsAndPingsTheDal.
        vm.initialize("vmx", "hpas", null, null, 0, null, null, null, null, null);
        for (String url : urls) {
            vm.addURL(url);
        }
        return vm;
    }

    @Test
    public void oldActivationStartsAndPingsTheDal() throws Exception {
        OldActivationImpl activation = new OldActivationImpl();
        activation.setActivationPort(socketPort);
        VMImpl vm = vm("sapphire://localhost:20002", "hpjmx://localhost:9002");
        // Both calls return true while the agent runs and false, not an exception, once it is
        // stopped.
        assertTrue(activation.startVM(vm));
        assertTrue(activation.pingHostActivation(null, "localhost"));
        assertEquals("[hpas -port 20002 -embeddorName vmx -jmxport 9002 -group hpas]", dal.getReceived().toString());
        dal.stop();
        assertFalse(activation.startVM(vm));
        assertFalse(activation.pingHostActivation(null, "localhost"));
    }

    @Test
    public void vmMBeanStopsDisablesAndEnables() throws Exception {
        cluster = cluster("HTTPActivationImpl", httpPort).start();
        mbeans.invoke(vm2(), "requestStart", null, null);
        mbeans.invoke(vm2(), "requestStop", null, null);
        List received = dal.getReceived();
        String args = " hpas port=" + cluster.port("20002") + " embeddorName=vm2 jmxport=9002 cfg=vm2.cfg group=hpas";
        // requestStart and requestStop reach the agent as launch, process and destroy, in that
        // order. 1000 is also the process id that dalArgumentsAreNumberedWithoutGaps gets back
        // from start.
        assertEquals("[launch" + args + ", process" + args + ", destroy 1000]", received.toString());
        mbeans.invoke(vm2(), "disable", null, null);
        // While vm2 is disabled, each of these requests must go to vm1.
        for (int i = 0; i < 3; i++) {
            assertTrue(cluster.get("/app/d").contains("vm1 GET"));
        }
        mbeans.invoke(vm2(), "enable", null, null);
        Kernels.await(3000, () -> state() == 5);
        // After enable and state 5, the set reaches size 2 only if one of the two requests went to
        // each VM.
        Set<String> vms = new HashSet<>();
        vms.add(cluster.get("/app/d").contains("vm1 GET") ? "vm1" : "vm2");
        vms.add(cluster.get("/app/d").contains("vm1 GET") ? "vm1" : "vm2");
        assertEquals(2, vms.size());
    }

    @Test
    public void anActivationWithoutAClassTakesItsPort() throws Exception {
        // With no class attribute, the key=value launch text is expected on the given port.
        cluster = new Cluster(tmp.getRoot(), Cluster.ACTIVATION, "<activation port=\"" + httpPort + "\"/>");
        cluster.startVM(1);
        cluster.startBroker();
        Kernels.await(3000, () -> !dal.getReceived().isEmpty());
        assertEquals("launch hpas port=" + cluster.port("20002") + " embeddorName=vm2 group=hpas", dal.getReceived().get(0));
    }

    /**
     * Counts the live threads named vmId + "-VMMonitor".
     */
    private static long monitors(String vmId) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(vmId + "-VMMonitor")).count();
    }

    @Test
    public void aVMHasOneMonitorThread() throws Exception {
        // asked for its state by several threads at once
        VMImpl first = new VMImpl();
        first.initialize("first", "hpas", null, null, 0, null, null, null, null, null);
        // The barrier releases all eight threads together so that they call getState at once, and
        // still only one monitor thread may result.
        CyclicBarrier barrier = new CyclicBarrier(8);
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            threads.add(new Thread(() -> {
                try {
                    barrier.await();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                first.getState();
            }));
            threads.get(i).start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(1, monitors("first"));
        first.unregister();
        // disabled and enabled again while its monitor sleeps
        VMImpl second = new VMImpl();
        second.initialize("second", "hpas", null, null, 0, null, null, null, null, null);
        // The 300 delay keeps the first monitor asleep across disable and enable, so the count
        // shows that enabling again leaves no second monitor running.
        second.setMonitorDelay(300);
        second.getState();
        second.disable();
        second.enable();
        Thread.sleep(1000); // the old monitor's sleep is over
        assertEquals(1, monitors("second"));
        second.unregister();
    }

    @Test
    public void dalArgumentsAreNumberedWithoutGaps() throws Exception {
        HTTPActivationImpl activation = new HTTPActivationImpl();
        activation.setPort(httpPort);
        activation.initialize();
        // A URL that is neither sapphire nor hpjmx adds no port or jmxport argument, leaving only
        // embeddorName and group.
        assertEquals("1000", activation.start(vm("http://localhost:1/")).getProcessID());
        assertEquals("[launch hpas embeddorName=vmx group=hpas]", dal.getReceived().toString());
    }

    @Test
    public void dalAnswersThatAreNot200Fail() throws Exception {
        // The agent is stopped so that a stub HTTP server can take its port.
        dal.stop();
        for (int code : new int[] {200, 503}) {
            // Each round answers with DAL-Status-Code 500. Every call must fail with HTTP 200 as
            // well as with 503, so the header status counts, not only the HTTP code.
            HttpServer server = HttpServer.create(new InetSocketAddress(httpPort), 0);
            server.createContext("/", exchange -> {
                exchange.getResponseHeaders().set("DAL-Status-Code", "500");
                exchange.getResponseHeaders().set("DAL-Process-Id", "1");
                exchange.getResponseHeaders().set("DAL-Launch-Time", "1");
                exchange.getResponseHeaders().set("DAL-Exit-Value", "-2");
                // A length of -1 sends no response body.
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            });
            server.start();
            try {
                HTTPActivationImpl activation = new HTTPActivationImpl();
                activation.setPort(httpPort);
                activation.initialize();
                VMImpl vm = vm("sapphire://localhost:20002");
                assertNull(activation.start(vm));
                assertNull(activation.getActiveVM(vm));
                ActiveVMImpl active = new ActiveVMImpl("http", "localhost", "1");
                assertFalse(activation.isRunning(active));
                assertFalse(activation.stop(active));
                assertFalse(activation.ping(null, "localhost"));
            } finally {
                // Stopped with no delay so that the next round can bind the same port.
                server.stop(0);
            }
        }
    }
}
