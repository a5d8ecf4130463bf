/*
 * Runs the swing embeddor on a Cluster's configuration and checks its window. The window has a
 * table of each service and its state, requests are served while it is open, and closing it ends
 * the program with status 0. A second test gives a missing kernel file and expects an error dialog
 * whose closing also exits. catchExits installs a security manager that records each exit status
 * in exits and throws, so the test JVM keeps running. stop removes it after every test. Tests are
 * skipped on a headless environment.
 */
package com.hp.mwlabs.as.lbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.mw.csf.Kernel;
import com.hp.mwlabs.as.lbb.embeddors.swing.Server;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The swing embeddor, in a window (under Xvfb where there is no display). */
public class SwingEmbeddorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Integer> exits = new ArrayList<>();
    private Cluster cluster;

    @Before
    public void needsADisplay() {
        // A failed assumption marks the test skipped, not failed.
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    }

    /** The embeddor ends the program when its window closes; from here on that is only noted. */
    @SuppressWarnings("removal")
    private void catchExits() {
        System.setSecurityManager(new SecurityManager() {
            // Left empty so every other permission is granted; only exits are intercepted.
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                exits.add(status);
                // Throwing stops System.exit from ending the JVM; the exiting thread gets this
                // exception instead.
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    @SuppressWarnings("removal")
    public void stop() {
        System.setSecurityManager(null);
        if (cluster != null) {
            cluster.close();
        }
    }

    /**
     * Depth-first search: each component is tested before its children, and the first match is
     * returned. Returns null when nothing in the tree has the type.
     */
    private static <T> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container && find((Container) c, type) != null) {
                return find((Container) c, type);
            }
        }
        return null;
    }

    @Test
    public void windowShowsTheRunningServicesAndClosingStopsThem() throws Exception {
        cluster = new Cluster(tmp.getRoot());
        // Both backend VMs run before the embeddor starts, so requests through the broker can
        // reach either one.
        cluster.startVM(1);
        cluster.startVM(2);
        Server server = new Server(new String[] {new File(cluster.dir, "conf/kernel.xml").getPath()});
        server.execute();
        Kernel kernel = server.getKernel();
        // execute must leave the frame showing by the time it returns.
        JFrame frame = server.getFrame();
        assertTrue(frame.isShowing());
        assertEquals("Load Balance Broker - lbb", frame.getTitle());
        JTable table = find(frame.getContentPane(), JTable.class);
        // Rows must list exactly these services, in this order, each running.
        String[] services = {"lbb", "mapper", "sapphire-listener", "http-listener"};
        assertEquals(services.length, table.getRowCount());
        for (int i = 0; i < services.length; i++) {
            assertEquals(services[i], table.getValueAt(i, 0));
            assertEquals("running", table.getValueAt(i, 1));
        }
        String first = cluster.get("/app/w");
        String second = cluster.get("/app/w");
        // Both replies must come from a VM, and they must differ, so the two requests went to
        // different VMs.
        assertTrue(first + second, first.contains(" GET /app/w\n") && second.contains(" GET /app/w\n") && !first.equals(second));
        // Installed only now, so nothing earlier is affected by the exit interception.
        catchExits();
        // WINDOW_CLOSING is dispatched on the event thread, the way a user closing the window
        // would deliver it.
        SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        // The exit can happen on another thread, so the test waits for it. The exit must then be
        // exactly one, with status 0, and the lbb row must read destroyed.
        Kernels.await(5000, () -> !exits.isEmpty());
        assertEquals("[0]", exits.toString());
        assertEquals("destroyed", table.getValueAt(0, 1));
    }

    @Test
    public void aFailingStartShowsTheExceptionAndClosingItEnds() throws Exception {
        catchExits();
        // Server.main runs on its own thread so this thread can find and close the dialog; the
        // join later waits for it to finish.
        Thread main = new Thread(() -> Server.main(new String[] {new File(tmp.getRoot(), "missing.xml").getPath()}));
        main.start();
        // A one-element array lets the polling lambda store the dialog it finds.
        JDialog[] dialog = new JDialog[1];
        // Polls all windows for up to 5 seconds until a showing JDialog appears.
        Kernels.await(5000, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    dialog[0] = (JDialog) w;
                }
            }
            return dialog[0] != null;
        });
        String text = find(dialog[0].getContentPane(), JTextComponent.class).getText();
        // The dialog text must name the missing kernel file.
        assertTrue(text, text.contains("missing.xml does not exist"));
        SwingUtilities.invokeAndWait(() -> dialog[0].dispatchEvent(new WindowEvent(dialog[0], WindowEvent.WINDOW_CLOSING)));
        main.join(5000);
        assertEquals("[0]", exits.toString());
    }
}
