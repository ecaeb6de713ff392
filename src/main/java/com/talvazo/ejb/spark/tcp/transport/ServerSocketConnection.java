/*
 * Wraps one accepted socket for the Spark TCP transport. It reads fixed-length request headers and
 * bodies straight into the backing array of a ByteBuffer and writes response buffers back,
 * flushing after each one. Before bootstrap the raw socket streams are used; after it, buffered
 * wrappers are used. Any non-timeout I/O failure closes the connection, and close also stops and
 * deregisters the WriterThread, which registers itself here through setWriterThread in its
 * constructor.
 */
package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.protocol.SparkVersion;
import com.talvazo.ejb.spark.tcp.SparkTcpServerManager;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class ServerSocketConnection extends AbstractServerConnection implements SocketConnection {

    private static final Logger logger =
            Logger.getLogger(LogCategory.EJB.getName());

    // the socket connection

    private Socket socket;
    
    // true if the socket is closed

    private volatile boolean closed = false;

    // the write thread for this socket 

    private WriterThread writerThread;
    
    //avoid creating a new input stream for every handle.

    private BufferedInputStream inputStream;
    /**
     * Null until bootstrap runs; getOutputStream then falls back to the raw socket stream.
     */
    private BufferedOutputStream outputStream;
    
    private boolean bootstrapped = false;

    public ServerSocketConnection(Socket s) throws IOException {
        socket = s;
    }

    @Override
    public Socket getSocket() {
        return socket;
    }
    
    /**
     * Bootstrap this connection:
     *  wrap the socket streams in buffered streams.
     */
    @Override
    public void bootstrap() throws IOException {
        if(!bootstrapped) {
            // Once buffered, written bytes stay in memory until flushed, which is why
            // writeResponse flushes after every buffer.
            outputStream = new BufferedOutputStream(socket.getOutputStream());
            // Reusing one buffered wrapper keeps bytes read ahead by one readFully call available
            // to the next; a fresh wrapper per read would drop them.
            inputStream = new BufferedInputStream(socket.getInputStream());
        }
    }
    
    private OutputStream getOutputStream() throws IOException {
        if (outputStream != null)  {
            return outputStream;
        } else {
            return socket.getOutputStream();
        }
    }
    
    private InputStream getInputStream() throws IOException {
        if (inputStream != null)  {
            return inputStream;
        } else {
            return socket.getInputStream();
        }
    }
    
    /**
     * Counts bytes already held in the buffer plus those pending on the socket, and refuses once
     * close has marked the connection closed.
     */
    public int available() throws IOException {
        if (closed) {
            throw new IOException("The connection "+toString()+" is already closed!");
        }
        return getInputStream().available();
    }

    public WriterThread getWriterThread() {
        return writerThread;
    }

    public void setWriterThread(WriterThread wt) {
        writerThread = wt;
    }

    /**
     * Read a spark request header from the incoming connection.
     */
    @Override
    public boolean readHeader(ByteBuffer byteBuffer) throws SocketTimeoutException, SparkCommunicationException {
        return readFully(byteBuffer, SparkVersion.HEADER_LENGTH);
    }

    /**
     * Read a body of the given length.
     */
    @Override
    public boolean readBody(int requestId, int requestLength, ByteBuffer byteBuffer) throws SocketTimeoutException, SparkCommunicationException {
        return readFully(byteBuffer, requestLength);
    }

    /**
     * Reads exactly requestLength bytes into the array from index 0, ignoring the buffer's
     * position, which is left unchanged. The buffer must be array-backed with capacity of at least
     * requestLength. Example: for requestLength 20, reads returning 8 and then 12 bring the total
     * to 20 and end the loop. A length of 0 does one zero-length read and returns. It either
     * returns true or throws.
     */
    private boolean readFully(ByteBuffer byteBuffer, int requestLength) throws SocketTimeoutException, SparkCommunicationException {
        try {
            // limit the buffer to the number of bytes to be read

            byteBuffer.limit(requestLength);
            byte[] dataArray = byteBuffer.array();
            int totalReadCount = 0;
            int byteRead = 0;
            do {
                byteRead = getInputStream().read(dataArray, totalReadCount, requestLength-totalReadCount);
                // A result of -1 means the peer ended the stream; turning it into a
                // SocketException routes it through the close-and-wrap path below.
                if (byteRead < 0) {
                    throw new SocketException("Failed to read. Socket has been closed by peer!");
                }
                totalReadCount += byteRead;
            } while (totalReadCount < requestLength);
            return true;
        } catch (IOException ioE) {
            // Timeouts are rethrown without closing, so the connection stays usable for the
            // caller.
            if (ioE instanceof SocketTimeoutException) {
                throw (SocketTimeoutException)ioE;
            } else {
                SparkCommunicationException commEx
                        = new SparkCommunicationException(ioE);
                close();
                throw commEx;
            }
        }
    }

    /**
     * Write ByteBuffer to the output stream.
     */
    @Override
    public synchronized void writeResponse(ByteBuffer byteBuffer) throws SparkCommunicationException {
        // Synchronized so concurrent callers cannot interleave bytes. It sends the bytes between
        // position and limit without moving position; for example, position 4 and limit 24 write
        // 20 bytes starting at array index 4.
        try {
            int offset = byteBuffer.position();
            int length = byteBuffer.limit() - byteBuffer.position();
            getOutputStream().write(byteBuffer.array(), offset, length);
            getOutputStream().flush();
        } catch (IOException ioE) {
            SparkCommunicationException commEx
                    = new SparkCommunicationException(ioE);
            close();
            throw commEx;
        }
    }

    @Override
    public void close() {
        // Makes repeated calls harmless.
        if( closed ) {
        	return;
        }
        
        try {
            // The flag is set only when this call closes the socket; a socket closed elsewhere
            // still reads as closed through isClosed.
            if (!socket.isClosed()) {
                socket.close();
                closed = true;
            }
        } catch (IOException ignored) {
        }

        if (writerThread != null) {
            // terminate calls close back only when isClosed is false, and the socket is already
            // closed by this point, so this does not recurse.
            writerThread.terminate();
            // Wakes the writer if it is blocked in wait, so its run loop returns.
            writerThread.interrupt();
            SparkTcpServerManager.getEndpoint().removeWriterThread(writerThread);
        }
    }

    public boolean isClosed() {
        return closed || socket.isClosed();
    }

    @Override
    public String toString() {
        // Also used in the message of the exception thrown by available.
        return "ServerSocketConnection[Addr:"
                + socket.getInetAddress() + ":Port:" + socket.getPort() + "]";
    }

}
