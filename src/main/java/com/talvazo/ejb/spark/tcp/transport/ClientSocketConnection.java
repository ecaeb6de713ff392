package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.ConnectionDescriptor;
import com.talvazo.ejb.spark.EjbSparkConstants;
import com.talvazo.ejb.spark.EjbSparkUtil;
import com.talvazo.ejb.spark.RequestTimeOutException;
import com.talvazo.ejb.spark.SerializationType;
import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.protocol.BootstrapProtocolUtils;
import com.talvazo.ejb.spark.protocol.SparkVersion;
import com.talvazo.ejb.spark.tcp.ResponseRawBytes;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client socket connection instance which is contained in connection pool
 */
public class ClientSocketConnection implements SocketConnection{
    private static final Logger LOGGER = Logger.getLogger(LogCategory.EJB
            .getName());

    // the socket object
    private Socket socket;

    // the connection pool to which this connection instance belongs
    private ConnectionPool connectionPool;

    // used to receive response
    private ClientResponseWaitingRoom responseRoom = null;

    // used to indicate close status
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * writing is the real write lock; writeMutex only guards this flag, so a sender keeps the lock
     * across its whole send without holding the mutex.
     */
    private ReentrantLock writeMutex = new ReentrantLock();
    private Condition writeCondition = writeMutex.newCondition();
    private boolean writing = false;

    /**
     * reading is the read lock in the same way; it is volatile so isReading can check it without
     * taking readMutex.
     */
    private ReentrantLock readMutex = new ReentrantLock();
    private Condition readCondition = readMutex.newCondition();
    private volatile boolean reading = false;

    // a buffered inputstream to read response
    private BufferedInputStream bufferedInput;
    private PushbackInputStream pushbackInput;
    /**
     * Zero means no read timeout is applied in readResponseUntilSpecifiedRequest.
     */
    private long responseWaitTimeMillis = 0;

    // a buffered outputstream to send request
    private BufferedOutputStream bufferedOutput;

    // the serialization type protocol
    private SerializationType serializationType;

    // the descriptor which indicate create a connection to the server
    private ConnectionDescriptor descriptor;

    // indicate how many requests are hanging on this connection
    private volatile int connectionInUseCount = 0;
    
    // the time that the connection be created
    private long createTime = -1;
    
    // how many requests through the connection
    private AtomicInteger totalRequestCount;

    // indicate the specfial bootstrap package is be sent
    private boolean bootstrapSent = false;

    /**
     * Default constructor
     * 
     * @param socket
     * @param pool
     * @param descriptor
     * @throws IOException
     */
    public ClientSocketConnection(Socket socket, ConnectionPool pool,
            ConnectionDescriptor descriptor) throws IOException {
        this.socket = socket;
        bufferedOutput = new BufferedOutputStream(socket.getOutputStream());
        bufferedInput = new BufferedInputStream(socket.getInputStream());
        // The pushback buffer holds 14 bytes, the size of a header, so the reader can peek at a
        // header and unread it.
        pushbackInput = new PushbackInputStream(bufferedInput, SparkVersion.HEADER_LENGTH);
        this.connectionPool = pool;
        this.responseRoom = new ClientResponseWaitingRoom(this);
        this.descriptor = descriptor;
        this.serializationType = descriptor.serializationType;
        // The property is given in seconds; a value that is not a number is ignored and the
        // default wait is kept.
        if (descriptor.properties.get(
                "com.talvazo.jndi.spark.tcp.requestTimeOut") != null) {
            try {
                long waitForResponseTimeOutInSeconds = Long
                        .valueOf((String) descriptor.properties.get(
                                "com.talvazo.jndi.spark.tcp.requestTimeOut"));
                if (waitForResponseTimeOutInSeconds > 0) {
                    // For example, "30" gives 30000 ms. Zero or negative values leave the waiting
                    // room's timeout unchanged.
                    responseWaitTimeMillis = waitForResponseTimeOutInSeconds * 1000;
                    this.responseRoom
                            .setResponseWaitTimeInMillis(responseWaitTimeMillis);
                }
            } catch (NumberFormatException ex) {
            }
        }
        // createTime stays -1 unless the pool enforces a live time.
        if (pool.getLiveTime() > 0) {
            createTime = System.currentTimeMillis();
        }
        // The counter is only created when the pool caps requests per connection; otherwise
        // getTotalRequestCount returns -1.
        if (pool.getMaxRequest() > 0) {
            totalRequestCount = new AtomicInteger();
        }
    }
    
    public long getCreateTime() {
        return createTime;
    }
    
    public ConnectionPool getConnectionPool() {
        return connectionPool;
    }

    public Socket getSocket() {
        return this.socket;
    }

    public int available() throws IOException {
      if (closed.get()) {
        throw new IOException ("The connection " + toString() + " is already closed!");
      }
      return bufferedInput.available();
    }

    public ClientResponseWaitingRoom getRoom() {
        return responseRoom;
    }

    /**
     * Signal the arrival of response
     * 
     * @param responseMsg
     */
    public void responseReceived(ResponseRawBytes responseMsg) {
        responseRoom.responseReceived(responseMsg);
    }

    /**
     * Register to be notified of the arrival of response
     * 
     * @return correlative requestId of the response
     */
    public int registerWaiter() {
        return responseRoom.registerWaiter();
    }

    /**
     * Unregister from the connection room
     * 
     * @param requestId
     */
    public void unregisterWaiter(int requestId) {
        responseRoom.unregisterWaiter(requestId);
    }

    /**
     * Retrieve the response
     * 
     * @param requestId
     * @return the response correlative to a specified requestId
     * @throws Exception
     */
    public ResponseRawBytes retrieveResponse(int requestId)
            throws Exception {
        return responseRoom.retrieveResponse(requestId);
    }

    /**
     * Wait for the arrival of response or the notice from connection to be a
     * reader
     * 
     * @param requestId
     * @return response status type
     * @throws Exception
     */
    public ClientResponseWaitingRoom.RESPONSE_STATUS_TYPE waitForArrivedResponseOrBecomingReader(
            int requestId) throws Exception {
        return responseRoom.waitForArrivedResponseOrBecomingReader(requestId);
    }

    /**
     * notify the waiting room to wake up a reader
     */
    public void wakeupReader() {
        responseRoom.wakeupReader();
    }

    /**
     * @return the number of requests sending through this connection
     */
    public int getConnectionInUseCount() {
        return connectionInUseCount;
    }

    public int getTotalRequestCount() {
        if (totalRequestCount != null) {
            return totalRequestCount.get();
        } else {
            return -1;
        }
    }
    /**
     * Indicate that requests have begun using the connection
     */
    public void increaseConnectionInUseCount() {
        // The ++ on a volatile field is not atomic, so concurrent callers can lose updates; only
        // totalRequestCount is atomic.
        connectionInUseCount++;
        if (totalRequestCount != null) {
            totalRequestCount.incrementAndGet();
        }
    }

    /**
     * Indicate that a request has ended using the connection
     */
    public void decreaseConnectionInUseCount() {
        connectionInUseCount--;
    }

    /**
     * Acquire write lock for write
     */
    public void writeLock(boolean isWritingNow) {

    	// When true, the caller already holds the write lock (the close path inside a failing
    	// send), and locking again would block forever because the flag is not reentrant.
    	if( isWritingNow ) return;
    	
        try {
            writeMutex.lock();
            while (this.writing) {
                try {
                    // An interrupt is logged and the wait goes on, so the thread still ends up
                    // holding the lock and the interrupt status is cleared.
                    writeCondition.await();
                } catch (InterruptedException ex) {
                    LOGGER.log(Level.WARNING,
                            "Waiting for write lock is interrupted.", ex);
                }
            }

            this.writing = true;
        } finally {
            writeMutex.unlock();
        }
    }

    /**
     * Release write lock
     */
    public void writeUnlock() {
        try {
            writeMutex.lock();
            this.writing = false;
            writeCondition.signal();
        } finally {
            writeMutex.unlock();
        }
    }

    /**
     * send the bootstrap package
     * 
     * @throws java.io.IOException
     */
    private void sendBootstrapPackage() throws IOException {
        // The bootstrap package goes out once per connection, ahead of the first request, and is
        // buffered with that request's bytes.
        if (!this.bootstrapSent) {
            byte[] packages = BootstrapProtocolUtils.getSparkPackage();
            this.bufferedOutput.write(packages);
            this.bootstrapSent = true;
        }
    }

    
    /**
     * @param request
     * @throws com.talvazo.ejb.spark.SparkCommunicationException
     */
    public void sendRequest(Request request) throws SparkCommunicationException {
    	
    	doSendRequest( request, false );
    }
    
    /**
     * @param request
     * @throws com.talvazo.ejb.spark.SparkCommunicationException
     */
    private void doSendRequest(Request request, boolean isWritingNow ) throws SparkCommunicationException {
            	
    	// The whole request, including bootstrap bytes, is written under the write lock so frames
    	// from different threads never interleave.
    	writeLock( isWritingNow );

        try {

            try {
                // the bootstrap package is sent before the first request
                if (!this.bootstrapSent) {
                    sendBootstrapPackage();
                }

                request.sendRequest(this.bufferedOutput);

            } catch (IOException ioE) {
                SparkCommunicationException commEx = new SparkCommunicationException(
                        ioE);
                // A write failure corrupts the stream for every pending request, so all waiters
                // get the exception before the socket closes. doClose(true) tells the close
                // request it already holds the write lock.
                this.responseRoom.signalExceptionToAllWaiters(commEx);
                doClose(true);
                throw commEx;
            }
        } catch( SparkCommunicationException ex ){
            // Any failed send takes the connection out of the pool, including failures from the
            // close request sent during doClose.
            this.connectionPool.removeConnection(this);
            throw  ex;
        }finally {
            // Released even on failure, and also when isWritingNow skipped acquiring it, so an
            // outer caller's lock can be released here as well.
            writeUnlock();
        }
    }

    /**
     * Acquire read lock for read
     */
    public void readLock() {
        try {
            this.readMutex.lock();
            while (this.reading) {
                try {
                    readCondition.await();
                } catch (InterruptedException ex) {
                    LOGGER.log(Level.WARNING,
                            "Waiting for read lock is interrupted.", ex);
                }
            }

            this.reading = true;
        } finally {
            this.readMutex.unlock();
        }
    }

    /**
     * Acuqire read lock noblocking
     * 
     * @return true if succssful
     */
    public boolean tryReadLock() {
        try {
            this.readMutex.lock();
            if (this.reading) {
                return false;
            }
            this.reading = true;
            return true;
        } finally {
            this.readMutex.unlock();
        }
    }

    /**
     * Check whether is some thread reading
     * 
     * @return is reading
     */
    public boolean isReading() {
        return reading;
    }

    /**
     * Release read lock
     */
    public void readUnlock() {
        try {
            this.readMutex.lock();
            this.reading = false;
            this.readCondition.signal();
        } finally {
            this.readMutex.unlock();
        }
    }

    /**
     * Read and parse response back from server until specific request id
     * response arrives or exception arises.
     * 
     * @param requestId
     * @return the response raw bytes
     * @throws Exception
     */
    public ResponseRawBytes readResponseUntilSpecifiedRequest(int requestId)
            throws Exception {
        try {

            // Only one thread reads the socket at a time; it reads frames on behalf of the other
            // waiters.
            readLock();
            long start = 0;
            long loop = 0;
            if (responseWaitTimeMillis > 0) {
                start = System.currentTimeMillis();
            }
            while (true) {
              
                // A SocketTimeoutException from here passes out through the finally and releases
                // the read lock.
                ResponseRawBytes responseRawBytes = this.readBits();
              
                int responseId = responseRawBytes.getId ();
                if (responseId == requestId) {
                    return responseRawBytes;
                }

                //If the read response is heart beat response, we ignore 
                //it convering the current read and continue the read.
                if( responseId == EjbSparkConstants.SERVER_HEARTBEAT_ID ){
                  continue;
                }
                // A frame for another request is passed to the waiting room for its owner to
                // collect.
                responseReceived(responseRawBytes);

                if (responseWaitTimeMillis > 0) {
                    loop++;
                    // The clock is checked every 10 foreign frames, not per frame. The timeout
                    // only fires while other responses keep arriving; a silent socket blocks in
                    // readBits instead.
                    if (loop >= 10) {
                        long end = System.currentTimeMillis();
                        if ((end - start) > responseRoom
                                .getResponseWaitTimeInMillis()) {
                            throw new RequestTimeOutException(
                                    "Waiting for response of request with requestId " + requestId + " times out.");
                        }
                        loop = 0;
                    }
                }
            }
        } catch (SparkCommunicationException ex) {
            throw ex;
        } finally {
            this.readUnlock();
        }

    }

    /**
     * This method reads a response package back from socket input stream.
     * If reading fails with an error other than a timeout, the connection
     * will be closed.
     * 
     * @return read back data bytes
     * @throws com.talvazo.ejb.spark.SparkCommunicationException
     */
    public ResponseRawBytes readBits() throws SparkCommunicationException, SocketTimeoutException {
        try {
            return EjbSparkUtil.readResponsePackage(this.pushbackInput);
        } catch (IOException ioE) {
          // A read timeout leaves the connection open so the caller can retry; any other I/O error
          // closes it after failing all waiters.
          if (ioE instanceof SocketTimeoutException) {
            throw (SocketTimeoutException)ioE;
          }
            SparkCommunicationException commEx = new SparkCommunicationException(
                    ioE);
            responseRoom.signalExceptionToAllWaiters(commEx);
            close();
            throw commEx;
        }

    }

    /**
     * This method reads a heart beat package back from socket input stream.
     * If reading fails with an error other than a timeout, the connection
     * will be closed.
     * 
     * @return read back data bytes
     * @throws com.talvazo.ejb.spark.SparkCommunicationException
     */
    public ResponseRawBytes readHeartBeat() throws SparkCommunicationException, SocketTimeoutException {
        try {
            return EjbSparkUtil.readHeartBeatPackage(this.pushbackInput);
        } catch (IOException ioE) {
            // Same rule as readBits: timeouts propagate, other errors fail all waiters and close.
            if (ioE instanceof SocketTimeoutException) {
              throw (SocketTimeoutException)ioE;
            }
            SparkCommunicationException commEx = new SparkCommunicationException(
                    ioE);
            responseRoom.signalExceptionToAllWaiters(commEx);
            close();
            throw commEx;
        }

    }

    /**
     * close connection
     */
    public void close() {

    	doClose( false );
    }
    
    private void doClose(boolean isWritingNow) {
        // Only the first caller closes, so a reader and a failing writer never both take the locks.
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }
        try {
            // Both locks are taken in read-then-write order so no reader or writer is using the
            // streams while the socket is closed.
            this.readMutex.lock();
            this.writeMutex.lock();
            if (!this.socket.isClosed()) {
                try {
                    // A failure here is ignored so the socket still gets closed. The 30 ms pause
                    // gives the close request time to leave before close.
                    sendCloseRequest(isWritingNow);
                    Thread.sleep(30);
                } catch (Exception ex) {
                }
                this.socket.close ();
            }
        } catch (Exception ex0) {
        } finally {
            this.writeMutex.unlock();
            this.readMutex.unlock();
        }
    }

    /**
     * Is the connection closed
     * 
     * @return boolean
     */
    public boolean isClosed () {
      
      // Also true when the socket was closed by other means without doClose.
      return closed.get() || socket.isClosed();
    }

    /**
     * String representation
     */
    public String toString() {
        return socket.toString();
    }

    private void sendCloseRequest(boolean isWritingNow) throws SparkCommunicationException {

        // Id 0 is used because no response to this request is awaited.
        int fakeRequestId = 0;
        CloseConnRequest closeRequest = EjbSparkUtil
                .closesocketRequest(this.serializationType);
        closeRequest.setRequestId(fakeRequestId);
        closeRequest.generateRequestHead();
        // Bounds the socket read timeout during close: 3 s by default, or the closeTimeout
        // property in seconds, e.g. "5" gives 5000 ms.
        applyCloseTimeout();
        doSendRequest(closeRequest, isWritingNow);

    }

    /**
     * Set the read timeout when close connection
     */
    private void applyCloseTimeout() {
        int soTimeout = 3 * 1000;
        if (this.descriptor != null
                && this.descriptor.properties.containsKey(
                "com.talvazo.jndi.spark.tcp.closeTimeout")) {
            try {
                soTimeout = Integer
                        .parseInt((String) this.descriptor.properties.get(
                        "com.talvazo.jndi.spark.tcp.closeTimeout"))
                        * 1000;
            } catch (NumberFormatException ex) {
            }
        }
        try {
            this.socket.setSoTimeout(soTimeout);
        } catch (Exception ex) {
        }
    }

}
