/*
 * Starts the server through PEMain from the shipped conf/server.config on two ports found free
 * just before, then stops it. System properties point the install root at the working directory
 * and the instance root at a temporary folder, and they are set before the configuration is
 * loaded. While running, the test checks that the started container is the one registered globally
 * and in ContextHolder, and that HTTP is served. It also checks that the spark channel is mounted
 * at /BesEJB on host "server" and answers a health check, and that the spark TCP port accepts
 * connections. After stop, both ports must refuse connections.
 */
package com.talvazo.enterprise.server;

import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.web.PEWebContainer;
import org.apache.catalina.Container;
import org.apache.catalina.Service;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PEMainTest {

    @Rule
    public TemporaryFolder instance = new TemporaryFolder();

    @Test
    public void startsFromShippedConfigurationAndStopClosesThePorts() throws Exception {
        int httpPort = freePort();
        int sparkPort = freePort();
        System.setProperty("com.talvazo.installRoot", new File(".").getAbsolutePath());
        System.setProperty("com.talvazo.instanceRoot", instance.getRoot().getPath());
        System.setProperty("com.talvazo.httpPort", String.valueOf(httpPort));
        System.setProperty("com.talvazo.sparkPort", String.valueOf(sparkPort));
        System.setProperty("com.talvazo.enterprise.log.outAndErrNotRedirect", "true");
        ConfigServiceGlobals.load(new File("conf/server.config"));

        PEWebContainer container = PEMain.start();
        try {
            assertSame(container, PEWebContainer.getPEWebContainer());
            assertSame(container.getContext(), ContextHolder.serverContext);
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/").openConnection();
            // A 404 is still an HTTP reply, so it proves the connector is listening on httpPort.
            assertEquals(404, http.getResponseCode());
            Service service = container.getServer().findServices()[0];
            Container host = service.getContainer().findChild("server");
            Container channel = host.findChild("/BesEJB");
            assertNotNull("spark HTTP channel mounted", channel);
            assertTrue(channel.getState().isAvailable());
            assertTrue(new File(instance.getRoot(), "docroot").isDirectory());
            HttpURLConnection healthCheck = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort
                    + "/BesEJB/spark?action=healthCheck").openConnection();
            healthCheck.setRequestMethod("POST");
            assertEquals(200, healthCheck.getResponseCode());
            // Opening and closing a plain socket proves the spark TCP listener accepts on its
            // port; a refused connect would throw.
            new Socket("127.0.0.1", sparkPort).close();
        } finally {
            // Stop runs even when an assertion fails, so the ports checked below are released
            // either way.
            PEMain.stop(container);
        }
        assertClosed(httpPort);
        assertClosed(sparkPort);
    }

    /**
     * Passes only when the connect is refused; a successful connect fails the test, and any other
     * IO error propagates.
     */
    private static void assertClosed(int port) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            fail("port " + port + " still open after stop");
        } catch (ConnectException expected) {
        }
    }

    /**
     * Binding port 0 lets the system choose an unused port; the socket is closed on return so the
     * server can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
