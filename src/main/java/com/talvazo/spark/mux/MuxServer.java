package com.talvazo.spark.mux;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MuxServer {
    /**
     * The mutex for reading a frame from the wire.
     */
    private Object readLock = new Object();

    /**
     * The mutex for writing to a running request.
     */
    private Object writeLock = new Object();

    /**
     * The means of reading
     */
    private InputStream input;

    /**
     * The means of writing
     */
    private OutputStream output;

    /**
     * Stores whose side of the conversation (the client or the server) belong to this class.
     */
    private boolean client;

    /**
     * True if the connection has been closed.
     */
    private transient boolean closed;

    /**
     * Read ready flags per channel. The client's calls use channel 2, the server's calls channel 3.
     */
    private boolean[] channelReady = new boolean[4];

    /**
     * Flag to indicate whether a block is being read from the wire.
     */
    private boolean readInProgress;

    /**
     * Flag to indicate whether a block is being written to the wire.
     */
    private boolean writeInProgress;

    /**
     * Creates a mux server
     */
    public MuxServer() {
    }

    public MuxServer( InputStream is, OutputStream os, boolean isClient ) {
        init( is, os, isClient );
    }

    public void init( InputStream is, OutputStream os, boolean isClient ) {
        input = is;
        output = os;
        client = isClient;
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    /**
     * Starts a request on the client, i.e. using an implied channel
     */
    public boolean startCall( MuxInputStream in, MuxOutputStream out ) throws IOException {
        // A client starts its calls on channel 2 and a server on 3. readRequest listens on the
        // opposite channel, so each side's calls arrive on the other's listening channel.
        int channel = client ? 2 : 3;

        return startCall( channel, in, out );
    }

    /**
     * Starts a request on the given channel
     *
     * @return always true
     */
    public boolean startCall( int channel, MuxInputStream in, MuxOutputStream out ) throws IOException {
        in.init( this, channel );
        out.init( this, channel );

        return true;
    }

    /**
     * Starts waiting for the next request
     *
     * @return true if there is another request
     */
    public boolean readRequest( MuxInputStream in, MuxOutputStream out ) throws IOException {
        int channel = client ? 3 : 2;

        in.init( this, channel );
        out.init( this, channel );

        if( awaitInput( channel ) != null ) {
            in.setInputStream( input );
            in.setFinished( false );
            return true;
        } else {
            return false;
        }
    }

    //
    // writing requests
    //

    /**
     * Begins writing a request
     */
    OutputStream beginWrite( int channel ) throws IOException {
        // Loops until it wins the write flag. Returns null once close() has cleared output.
        while( output != null ) {
            boolean canWrite = false;

            synchronized( writeLock ) {
                if( ! writeInProgress ) {
                    writeInProgress = true;

                    canWrite = true;
                } else {
                    try {
                        // The wait is bounded, so a waiter rechecks output and the flag at least
                        // every 5 s, even without notifyAll.
                        writeLock.wait( 5 * 1000 );
                    } catch( Exception e ) {
                    }
                }
            }

            if( canWrite ) {
                // Frame header: 'C' plus a big-endian 16-bit channel. write() keeps the low 8
                // bits, so channel 3 is sent as 0x00, 0x03.
                output.write( 'C' );
                output.write( channel >> 8 );
                output.write( channel );

                // writeInProgress stays true until endWrite, endWriteFlush or sendFinish releases
                // it. That keeps other writers from interleaving with this frame.
                return output;
            }
        }

        return null;
    }

    /**
     * Completes a write request
     * <p>
     * The output stream gives the data to be written.
     */
    void endWrite( int channel ) throws IOException {
        // 'Y' ends the block without flushing. endWriteFlush is the variant that flushes.
        output.write( 'Y' );

        releaseWriteLock();
    }

    void endWriteFlush( int channel ) throws IOException {
        output.write( 'Y' );
        output.flush();

        releaseWriteLock();
    }

    /**
     * Completes the channel by sending 'Q'
     */
    void sendFinish( int channel ) throws IOException {
        if( output != null ) {
            output.write( 'Q' );
            output.flush();

            releaseWriteLock();
        }
    }

    /**
     * Release the lock around writing a packet
     */
    void releaseWriteLock() {
        synchronized( writeLock ) {
            writeInProgress = false;
            writeLock.notifyAll();
        }
    }

    ///
    /// Reading the response
    ///

    /**
     * Starts reading the response
     */
    InputStream awaitInput( int channel ) throws IOException {
        // A thread that reads a header for another channel leaves readInProgress set and wakes the
        // waiters. The owner of that channel reads the body and calls releaseReadLock.
        while( ! closed ) {
            // Only the thread awaiting this channel clears the flag and takes the stream.
            if( channelReady[ channel ] ) {
                channelReady[ channel ] = false;

                return input;
            }

            boolean canRead = false;

            synchronized( readLock ) {
                if( ! readInProgress ) {
                    readInProgress = true;

                    canRead = true;
                } else if( ! channelReady[ channel ] ) {
                    try {
                        readLock.wait( 5 * 1000 );
                    } catch( Exception e ) {
                    }
                }
            }

            if( canRead ) {
                try {
                    readFrame();
                } catch( IOException e ) {
                    close();
                }
            }
        }

        return null;
    }

    /**
     * Releases the read lock after a frame is read
     */
    void releaseReadLock() {
        synchronized( readLock ) {
            readInProgress = false;
            readLock.notifyAll();
        }
    }

    /**
     * Reads the next frame header and marks its channel as ready.
     * <p>
     * Closes the connection on end of stream or an unknown code.
     */
    private void readFrame() throws IOException {
        while( ! closed ) {
            int code = input.read();

            switch( code ) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    continue;

                case 'C': {
                    // At end of stream read() returns -1, giving (-1 << 8) + -1 = -257. That value
                    // fails the range check and closes the connection.
                    int channel = ( input.read() << 8 ) + input.read();

                    if( channel < 0 || channel >= channelReady.length ) {
                        close();
                        return;
                    }

                    synchronized( readLock ) {
                        channelReady[ channel ] = true;
                        readLock.notifyAll();
                    }
                    return;
                }

                case 'E': {
                    int channel = ( input.read() << 8 ) + input.read();
                    // The status bytes are read so the stream is positioned past the header. The
                    // channel is then marked ready, as for 'C'.
                    int status = ( input.read() << 8 ) + input.read();
                    if( channel < 0 || channel >= channelReady.length ) {
                        close();
                        return;
                    }
                    synchronized( readLock ) {
                        channelReady[ channel ] = true;
                        readLock.notifyAll();
                    }

                    return;
                }

                case -1:
                    close();
                    return;

                default:
                    close();
                    return;
            }
        }
    }

    /**
     * Closes the protocol
     */
    public void close() throws IOException {
        // closed is set first so the read loops stop. output and input are nulled before closing
        // so beginWrite and sendFinish see null.
        closed = true;

        OutputStream os = output;
        output = null;

        InputStream is = input;
        input = null;

        if( os != null ) {
            os.close();
        }

        if( is != null ) {
            is.close();
        }
    }
}
