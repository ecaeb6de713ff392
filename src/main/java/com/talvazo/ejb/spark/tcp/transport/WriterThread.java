package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.tcp.threadpool.WorkThreadImpl;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends queued responses for one connection on a dedicated thread, so handler threads only
 * enqueue.
 */
public class WriterThread extends Thread {

    private static final Logger logger =
            Logger.getLogger(LogCategory.EJB.getName());

    // the server connection for this socket thread

    private ServerSocketConnection connection = null;

    // true when the WriterThread is running 

    private volatile boolean running = false;

    // a queue of responses to send.

    private ArrayList<ByteBuffer> responseQueue = new ArrayList<ByteBuffer>();
    private int maxQueueSize = 4096;
    private boolean queueFull = false;
    private AcceptorThread acceptor = null;
    
    public void setAcceptor(AcceptorThread acceptor) {
        this.acceptor = acceptor;
    }

    /**
     * Construct an output writer thread for the given connection.
     *
     * @param conn connection to write response bytes to.
     */
    public WriterThread(ServerSocketConnection conn) {
        // Registers itself with the connection so closing the connection can stop this thread.
        super(WorkThreadImpl.threadGroup, "Spark-writer");
        connection = conn;
        // stores a reference to this thread in the socket object.
        conn.setWriterThread(this);
    }

    /**
     * Blocks the caller while the queue holds maxQueueSize entries; the writer wakes it after
     * draining.
     */
    public synchronized void addResponse(ByteBuffer byteBuffer) {
        int queueSize = responseQueue.size();
        if (queueSize >= maxQueueSize) {
            queueFull = true;
            try{
                // After an interrupt or wakeup the response is still added, so the queue can
                // briefly go past its limit.
                wait();
            }catch(InterruptedException ex){
                currentThread().interrupt();
            }
        }
        
        responseQueue.add(byteBuffer);
        notify();
    }

    /**
     * Wait for response objects and write them to output stream.
     */
    @Override
    public void run() {

        running = true;
        while(running) {
        	ByteBuffer[] allResponseByte = null;
            synchronized(this) {
                // wait for response to be available
                if (responseQueue.isEmpty()) {
                    try{
                        wait();
                    }catch(InterruptedException ex) {
                        // An interrupt, as sent by terminate through close, ends the thread at
                        // once even if responses are still queued.
                        currentThread().interrupt();
                        return;
                    }
                }

                // dequeue the entire queue atomically.
                allResponseByte = new ByteBuffer[responseQueue.size()];
                allResponseByte = responseQueue.toArray(allResponseByte);
                responseQueue.clear();
                
                // signal handler thread if blocked
                if (queueFull) {
                    queueFull = false;
                    notify();
                }
            }
        	
        	// Writes run outside the lock so producers can keep adding during socket I/O.
        	try {
        		for (int i=0; i<allResponseByte.length; i++) {
        			ByteBuffer responseByte = allResponseByte[i];
        			connection.writeResponse(responseByte);
        		}
            } catch (SparkCommunicationException ex) {
            	currentThread().interrupt();
                if(logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Exception occurred while the " +
                                "WriteThread is writing the content.", ex);
                }
                
                if( !connection.isClosed() ) {
                	connection.close();
                }
                
                // acceptor must have been set by setAcceptor before a write failure, otherwise
                // this throws.
                acceptor.removeWriterThread(this);
            	break;
            }
        }

    }

    public void terminate() {
    	
        // The loop stops after the current batch; the connection close that follows makes any
        // pending write fail.
        running = false;

        if( !connection.isClosed() ) {
        	connection.close();
        }
    }
}
