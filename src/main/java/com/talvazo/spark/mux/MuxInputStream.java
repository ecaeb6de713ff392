package com.talvazo.spark.mux;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of one MuxServer channel.
 * <p>
 * A frame for the channel is 'C' + u16 channel (read by MuxServer), then data chunks 'D' + u16
 * length + bytes, ended by 'Y' (the sender yields; more frames of the call may follow) or 'Q' (the
 * call is complete: read() then returns -1).
 */
public class MuxInputStream extends InputStream {

    private MuxServer server;

    private int channel;

    private InputStream is;

    private int chunkLength;

    private boolean finished;

    /**
     * Binds the stream to a channel of the server.
     */
    protected void init(MuxServer server, int channel) throws IOException {
        this.server = server;
        this.channel = channel;
        // These resets let a stream object be bound again to another channel or call.
        this.is = null;
        this.chunkLength = 0;
        this.finished = false;
    }

    /**
     * Sets the wire stream, positioned after the header of a frame for this channel.
     */
    protected void setInputStream(InputStream is) {
        this.is = is;
    }

    protected void setFinished(boolean finished) {
        this.finished = finished;
    }

    @Override
    public int read() throws IOException {
        if (!readToData()) {
            return -1;
        }

        // The byte is counted against the chunk before it is read.
        chunkLength--;

        return is.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // By the InputStream contract, a zero-length read returns 0 without waiting for a frame.
        if (length == 0) {
            return 0;
        }
        if (!readToData()) {
            return -1;
        }

        // Capped at the chunk's remainder so the read never consumes the next code byte.
        int len = is.read(buffer, offset, Math.min(length, chunkLength));
        if (len < 0) {
            throw new IOException("unexpected end of the mux stream on channel " + channel);
        }
        chunkLength -= len;

        return len;
    }

    /**
     * Reads the rest of the call, so that the next frames belong to other readers.
     */
    @Override
    public void close() throws IOException {
        while (readToData()) {
            // skip may return fewer bytes than asked, so the loop goes on until the 'Q' or the end
            // of the stream.
            chunkLength -= is.skip(chunkLength);
        }
    }

    /**
     * Moves to the next data byte of the channel.
     *
     * @return false at the end of the call or of the connection
     */
    private boolean readToData() throws IOException {
        // Loops past whitespace, frame ends and zero-length chunks until a data byte is ready.
        while (chunkLength <= 0) {
            if (finished || server == null) {
                return false;
            }

            if (is == null) {
                is = server.awaitInput(channel);
                // No input from the server for this channel is treated as the end of the call.
                if (is == null) {
                    finished = true;
                    return false;
                }
            }

            int code = is.read();

            switch (code) {
                // Whitespace between codes is ignored.
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    break;

                case 'D':
                    // The length is big-endian: bytes 0x01 0x00 give 256. An end of stream on the
                    // first byte gives -256 plus at most 255, which is negative.
                    chunkLength = (is.read() << 8) + is.read();
                    if (chunkLength < 0) {
                        throw new IOException("unexpected end of the mux stream on channel " + channel);
                    }
                    break;

                case 'Y':
                    // the frame ends here: let other channels read, and wait for our next frame
                    is = null;
                    server.releaseReadLock();
                    break;

                case 'Q':
                    is = null;
                    // Later reads return -1 until init binds the stream again.
                    finished = true;
                    server.releaseReadLock();
                    return false;

                case -1:
                    is = null;
                    finished = true;
                    // The wire stream is shared by every channel, so its end closes the server.
                    server.close();
                    return false;

                default:
                    // After an unknown code the stream position is lost for all channels, so the
                    // server is closed.
                    server.close();
                    throw new IOException("unknown mux code '" + (char) code + "' (" + code + ") on channel " + channel);
            }
        }

        return true;
    }
}
