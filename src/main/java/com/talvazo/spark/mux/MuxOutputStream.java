package com.talvazo.spark.mux;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream of one MuxServer channel.
 * <p>
 * Data goes out in frames: MuxServer.beginWrite sends 'C' + u16 channel and holds the write lock,
 * each chunk is 'D' + u16 length + bytes; flush() ends the frame with 'Y', close() ends the call
 * with 'Q'.
 */
public class MuxOutputStream extends OutputStream {

    /**
     * This is the largest u16 length: a 70000-byte write goes out as chunks of 65535 and 4465.
     */
    private static final int MAX_CHUNK = 0xFFFF;

    private MuxServer server;

    private int channel;

    private OutputStream os;

    /**
     * Binds the stream to a channel of the server.
     */
    protected void init(MuxServer server, int channel) throws IOException {
        this.server = server;
        this.channel = channel;
        this.os = null;
    }

    @Override
    public void write(int ch) throws IOException {
        // Each single byte becomes its own chunk, 'D', 0, 1 and the byte, which is four bytes on
        // the wire.
        write(new byte[] { (byte) ch }, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int sublen = Math.min(length, MAX_CHUNK);
            // Opens a frame if none is open, so the first write after a flush starts a new frame.
            OutputStream out = getStream();

            out.write('D');
            // write(int) keeps only the low 8 bits, so these two calls send the length high byte
            // first.
            out.write(sublen >> 8);
            out.write(sublen);
            out.write(buffer, offset, sublen);

            offset += sublen;
            length -= sublen;
        }
    }

    /**
     * Ends the current frame and flushes it, releasing the connection to the other channels.
     */
    @Override
    public void flush() throws IOException {
        if (os != null) {
            // Cleared first, so a second flush with nothing written sends no second 'Y'.
            os = null;
            server.endWriteFlush(channel);
        }
    }

    /**
     * Ends the call with 'Q'.
     */
    @Override
    public void close() throws IOException {
        if (server == null) {
            return;
        }
        // Opens a frame even if nothing was written, so the reader always gets a 'Q' for the call.
        if (os == null) {
            os = server.beginWrite(channel);
        }
        if (os != null) {
            os = null;
            server.sendFinish(channel);
        }
        // After this, writes fail as closed and further close calls do nothing.
        server = null;
    }

    private OutputStream getStream() throws IOException {
        if (os == null) {
            if (server == null || (os = server.beginWrite(channel)) == null) {
                throw new IOException("mux channel " + channel + " is closed");
            }
        }
        return os;
    }
}
