/*
 * Starts the broker through the text embeddor on a Cluster's shipped configuration. The Cluster is
 * built but not started. The test checks that the kernel is named lbb, allows 2 VMs, and has a
 * listener that greets a new connection with the Sapphire handshake. The kernel is stopped in a
 * finally, so its ports are released even when an assertion fails.
 */
package com.hp.mwlabs.as.lbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.mw.csf.Kernel;
import com.hp.mwlabs.as.lbb.embeddors.text.Server;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void textEmbeddorStartsTheBrokerAndItsListener() throws Exception {
        Cluster cluster = new Cluster(tmp.getRoot()); // the shipped conf/ on free ports
        Server server = new Server(new String[] {new File(cluster.dir, "conf/kernel.xml").getPath()});
        assertEquals("lbb", server.getName());
        Kernel kernel = server.getKernel();
        kernel.start();
        try {
            LBB lbb = (LBB) Kernels.service(kernel, "lbb");
            assertEquals(2, lbb.getMaxVMs());
            try (Socket socket = new Socket("localhost", cluster.lbbPort)) {
                InputStream in = socket.getInputStream();
                byte[] handshake = new byte["Sapphire_Protocol=Sapphire4.0\n\n".length()];
                // readNBytes returns fewer bytes if the connection closes early; n limits the
                // string to what actually arrived.
                int n = in.readNBytes(handshake, 0, handshake.length);
                assertTrue(new String(handshake, 0, n).startsWith("Sapphire_Protocol=Sapphire4.0\n\n"));
            }
        } finally {
            kernel.stop();
        }
    }
}
