/*
 * Runs one connection's request loop on its own thread: it reads a fixed-length header, then a
 * body of the length that header gives, and passes each parsed message to a worker or to the
 * bootstrap handler. A plain message becomes a ProcessorTask on the work queue. A bootstrap
 * message is handled inline by a BootStrapProtocolProcessor. run sets the running flag and enters
 * read; terminate clears the flag and closes the connection. On communication errors, body
 * timeouts and close messages the loop closes the connection and calls
 * acceptor.removeReaderThread, so setAcceptor must be called before the thread starts.
 */
package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.protocol.BootstrapProtocol;
import com.talvazo.ejb.spark.protocol.SparkVersion;
import com.talvazo.ejb.spark.tcp.RequestRawBytes;
import com.talvazo.ejb.spark.tcp.threadpool.BootStrapProtocolProcessor;
import com.talvazo.ejb.spark.tcp.threadpool.ProcessorTask;
import com.talvazo.ejb.spark.tcp.threadpool.Task;
import com.talvazo.ejb.spark.tcp.threadpool.WorkQueueImpl;
import com.talvazo.ejb.spark.tcp.threadpool.WorkThreadImpl;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ReaderThread is responsible for reading request header and request body, and creating {@code ProcessorTask} for processing
 * the request body.
 *
 */
public class ReaderThread extends Thread {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    /**
     * Static counter used only to give each reader a distinct name suffix, e.g. Spark-reader-0,
     * then Spark-reader-1.
     */
    private static int threadCount = 0;

    private WorkQueueImpl workQueue;

    private ServerSocketConnection connection = null;

    /**
     * Volatile so that a terminate call on another thread is seen by the loop test in read.
     */
    private volatile boolean running = false;

    private AcceptorThread acceptor = null;

    /**
     * The buffer to read request header.
     */
    private ByteBuffer headerBuffer = null;


    public void setAcceptor(AcceptorThread acceptor) {
        this.acceptor = acceptor;
    }

    public ReaderThread(ServerSocketConnection conn, WorkQueueImpl workQueue) {
        // The post-increment makes the first reader's suffix 0.
        super(WorkThreadImpl.threadGroup, "Spark-reader-" + threadCount++);
        this.workQueue = workQueue;
        connection = conn;
        // Sized to one header and reused for every request on this connection, while each body
        // gets a fresh buffer.
        headerBuffer = ByteBuffer.allocate(SparkVersion.HEADER_LENGTH);
    }

    public void read() {
        boolean bootstrap = false;
        int requestId = 0;
        int requestLength = 0;
        ByteBuffer buffer = null;
        RequestRawBytes message = null;
        while (running) {
            // Reset variables for next loop.
            requestId = 0;
            requestLength = 0;
            buffer = null;
            message = null;

            try {
                connection.readHeader(headerBuffer);
                // parseHeader returns two ints: index 0 is the request id and index 1 is the body
                // length.
                int[] idAndLength = connection.parseHeader(headerBuffer);
                requestId = idAndLength[0];
                requestLength = idAndLength[1];
                // A negative length is rejected before allocate, which throws for a negative
                // capacity. This path closes the connection but does not call removeReaderThread.
                if (requestLength < 0) {
                    logger.log(Level.SEVERE, "Invalid request length " + requestLength + " in request header on connection " + connection.toString() + ".");
                    if (!connection.isClosed()) {
                        connection.close();
                    }
                    break;
                }
                buffer = ByteBuffer.allocate(requestLength);
            } catch (SparkCommunicationException ex) {
                logger.log(Level.SEVERE, "Exception occurred while reading request header on connection " + connection.toString() + ".", ex);
                if (!connection.isClosed()) {
                    connection.close();
                }
                acceptor.removeReaderThread(this);
                break;
            } catch (SocketTimeoutException soEx) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "SocketTimeoutException occurred while reading request header on connection " + connection.toString() + ".", soEx);
                }
                continue;
            }

            try {
                connection.readBody(requestId, requestLength, buffer);
                message = connection.parseBody(requestId, requestLength, buffer);

                // A close message deregisters the reader before closing the connection and ends
                // the loop.
                if (message.isClose()) {
                    acceptor.removeReaderThread(this);
                    connection.close();
                    break;
                }
                bootstrap = message.isBootstrap();
                if (!bootstrap) {
                    // The body runs on a worker thread, and the reader goes straight back to the
                    // next header without waiting for the task.
                    Task task = new ProcessorTask(message, connection);
                    workQueue.addTask(task);
                } else {
                    // Bootstrap messages are processed on this reader thread before the next
                    // header is read.
                    BootStrapProtocolProcessor protocolProcessor = new BootStrapProtocolProcessor(connection, message);
                    BootstrapProtocol protocol = protocolProcessor.process();
                    // only SPARK protocol keeps this reader running.
                    if (protocol != BootstrapProtocol.Spark) {
                        // Ends the loop without closing the connection or calling
                        // removeReaderThread.
                        break;
                    }
                }
            } catch (SparkCommunicationException ex) {
                logger.log(Level.SEVERE, "Exception occurred while reading request body on connection " + connection.toString() + ".", ex);
                if (!connection.isClosed()) {
                    connection.close();
                }
                acceptor.removeReaderThread(this);
                break;
            } catch (SocketTimeoutException soEx) {
                // Unlike a header timeout, a timeout mid-body leaves the stream inside a frame, so
                // the connection is closed instead of retried.
                logger.log(Level.SEVERE, "SocketTimeoutException occurred while reading request body on connection " + connection.toString() + ".", soEx);
                if (!connection.isClosed()) {
                    connection.close();
                }
                acceptor.removeReaderThread(this);
                break;
            }
        }
    }

    @Override
    public void run() {
        // Set on the reader's own thread just before the loop begins.
        running = true;
        read();
    }

    public void terminate() {
        running = false;
        // The flag is cleared first so the loop stops instead of reading again once the close
        // makes the pending read fail.
        connection.close();
    }

}
