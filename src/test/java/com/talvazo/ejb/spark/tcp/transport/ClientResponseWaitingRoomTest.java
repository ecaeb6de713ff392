/*
 * Checks that a thread blocked in waitForArrivedResponseOrBecomingReader ends its wait with
 * InterruptedException when interrupted and keeps its interrupt flag. A ClientSocketConnection is
 * built over a real loopback socket pair. The test holds the read lock itself, so the registered
 * waiter can neither read a reply nor become the reader and has to block. The waiter thread stores
 * its result or exception, then that text plus its interrupt flag, in an AtomicReference, which
 * the main thread checks after the join.
 */
package com.talvazo.ejb.spark.tcp.transport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvazo.ejb.spark.ConnectionDescriptor;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * A caller waiting in the room of a client connection for the reply to its request.
 */
public class ClientResponseWaitingRoomTest {

    @Test
    public void interruptEndsTheWait() throws Exception {
        ConnectionDescriptor descriptor = new ConnectionDescriptor();
        // Gives the descriptor an empty, non-null property table before the pool and connection
        // are built from it.
        descriptor.properties = new Hashtable();
        // Port 0 lets the OS pick a free port. The client connect completes into the backlog of 1
        // without any accept call.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            final ClientSocketConnection conn = new ClientSocketConnection(socket,
                    new ConnectionPool(null, descriptor), descriptor);
            // another caller is reading, so this one waits for its reply
            assertTrue(conn.tryReadLock());
            // The id returned here is the one the waiter passes to the wait below.
            final int requestId = conn.registerWaiter();
            final AtomicReference<Object> outcome = new AtomicReference<Object>();
            Thread waiter = new Thread() {
                public void run() {
                    try {
                        // A normal return would store a non-exception value, and the prefix check
                        // below would fail.
                        outcome.set(conn.waitForArrivedResponseOrBecomingReader(requestId));
                    } catch (Exception e) {
                        outcome.set(e);
                    }
                    // If the wait cleared the interrupt flag, this ends in interrupted=false and
                    // the test fails. The expected prefix also needs an exception without a
                    // message, because Throwable.toString would add ": message".
                    outcome.set(outcome.get() + " interrupted=" + isInterrupted());
                }
            };
            // Daemon, so a waiter that never wakes cannot keep the JVM running after the test.
            waiter.setDaemon(true);
            waiter.start();
            // Lets the waiter reach the blocking wait before it is interrupted.
            Thread.sleep(300);
            waiter.interrupt();
            // A bounded join; the isAlive check below turns a hang into a failure.
            waiter.join(5000);

            assertFalse("still waiting", waiter.isAlive());
            assertTrue(String.valueOf(outcome.get()),
                    outcome.get().toString().startsWith("java.lang.InterruptedException interrupted=true"));
        }
    }
}
