package com.talvazo.spark.mux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Frames of two channels interleaved on one stream reach their own readers, and a reader waiting
 * for its channel gets its frame as soon as another reader has read the header.
 */
public class MuxServerTest {

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[3];
        for (int len; (len = in.read(buffer, 0, buffer.length)) >= 0; ) {
            bytes.write(buffer, 0, len);
        }
        return bytes.toString("UTF-8");
    }

    @Test
    public void channelsCarryTheirOwnData() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        MuxServer client = new MuxServer(new ByteArrayInputStream(new byte[0]), wire, true);
        MuxInputStream unused = new MuxInputStream();
        MuxOutputStream call = new MuxOutputStream();
        MuxOutputStream reply = new MuxOutputStream();
        client.startCall(unused, call);          // the client's call: channel 2
        client.startCall(3, unused, reply);      // its answer to a server call: channel 3

        call.write("first-".getBytes("UTF-8"));
        call.flush();
        reply.write("answer".getBytes("UTF-8"));
        reply.close();
        call.write("second".getBytes("UTF-8"));
        call.close();

        MuxServer server = new MuxServer(new ByteArrayInputStream(wire.toByteArray()), new ByteArrayOutputStream(), false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<String> request = executor.submit(() -> {
                MuxInputStream in = new MuxInputStream();
                assertTrue(server.readRequest(in, new MuxOutputStream()));
                return readAll(in);
            });
            // let the request reader meet the channel-3 frame first, so no waiter needs a wake-up
            Thread.sleep(200);
            MuxInputStream answer = new MuxInputStream();
            server.startCall(answer, new MuxOutputStream());

            assertEquals("answer", readAll(answer));
            assertEquals("first-second", request.get(10, TimeUnit.SECONDS));
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    public void waitingReaderIsWokenByTheHeaderOfItsChannel() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        MuxServer client = new MuxServer(new ByteArrayInputStream(new byte[0]), wire, true);
        MuxOutputStream reply = new MuxOutputStream();
        client.startCall(3, new MuxInputStream(), reply);
        reply.write("answer".getBytes("UTF-8"));
        reply.close();

        PipedOutputStream peer = new PipedOutputStream();
        MuxServer server = new MuxServer(new PipedInputStream(peer), new ByteArrayOutputStream(), false);
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            // the request reader takes the wire first; then the channel-3 reader waits for it
            executor.submit(() -> server.readRequest(new MuxInputStream(), new MuxOutputStream()));
            Thread.sleep(200);
            Future<String> answer = executor.submit(() -> {
                MuxInputStream in = new MuxInputStream();
                server.startCall(in, new MuxOutputStream());
                return readAll(in);
            });
            Thread.sleep(200);
            long start = System.nanoTime();
            peer.write(wire.toByteArray());
            peer.flush();

            assertEquals("answer", answer.get(10, TimeUnit.SECONDS));
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
        } finally {
            executor.shutdownNow();
            server.close();
        }
    }
}
