/*
 * Checks how AbstractServerConnection.parseHeader reads headers built by SparkVersion. A header
 * built from a request id and a body length is parsed back to the same two values, and two altered
 * headers must throw SparkCommunicationException after calling close exactly once. The anonymous
 * subclass stubs the abstract transport methods and counts close calls in the shared closed field,
 * which each test reads afterwards.
 */
package com.talvazo.ejb.spark.tcp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.protocol.SparkVersion;

import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The 14-byte header written by SparkVersion and checked by the server connections.
 */
public class AbstractServerConnectionTest {

    /**
     * Counts calls to close on the stub. JUnit builds a fresh test instance per test, so it starts
     * at zero each time.
     */
    private int closed;

    /**
     * Only close does anything here; parseHeader, inherited from the abstract class, is the code
     * under test.
     */
    private final AbstractServerConnection connection = new AbstractServerConnection() {
        public boolean readHeader(ByteBuffer buffer) {
            return true;
        }

        public boolean readBody(int requestID, int requestLen, ByteBuffer buffer) {
            return true;
        }

        public void writeResponse(ByteBuffer buffer) {
        }

        public Socket getSocket() {
            return null;
        }

        public void close() {
            closed++;
        }
    };

    /**
     * Passes only when parseHeader throws SparkCommunicationException and has called close exactly
     * once; a normal return fails the test.
     */
    private void assertRefused(byte[] header) {
        try {
            connection.parseHeader(ByteBuffer.wrap(header));
            fail("header accepted");
        } catch (SparkCommunicationException e) {
            assertEquals(1, closed);
        }
    }

    @Test
    public void headerRoundTrip() throws Exception {
        // 70000 is above 65535, so a field narrower than four bytes could not hold it and the
        // comparison below would fail. The id -9999 shows that a negative request id is accepted.
        byte[] header = SparkVersion.V1_0.getHeader(-9999, 70000);

        // parseHeader returns the request id first and the body length second.
        assertArrayEquals(new int[] { -9999, 70000 }, connection.parseHeader(ByteBuffer.wrap(header)));
        assertEquals(0, closed);
    }

    @Test
    public void wrongVersionIsRefused() {
        byte[] header = SparkVersion.V1_0.getHeader(8, 2);
        // Incrementing the byte at index 5 must make the header be refused.
        header[5]++;
        assertRefused(header);
    }

    @Test
    public void negativeBodyLengthIsRefused() {
        // A length of -2 is refused, while the negative id in headerRoundTrip is accepted.
        assertRefused(SparkVersion.V1_0.getHeader(8, -2));
    }
}
