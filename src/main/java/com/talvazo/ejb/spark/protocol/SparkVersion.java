package com.talvazo.ejb.spark.protocol;

import java.io.IOException;

/**
 * Version of the Spark wire protocol and the 14-byte header in front of every message:
 * bytes 0-4 the ASCII token "Spark", byte 5 the version, bytes 6-9 the message id and bytes
 * 10-13 the body length (both big-endian int32; the length does not count the header).
 */
public class SparkVersion {

    public static final int HEADER_LENGTH = 14;

    private static final byte[] TOKEN = { 'S', 'p', 'a', 'r', 'k' };

    private static final byte VERSION_1_0 = 1;

    public static final SparkVersion V1_0 = new SparkVersion();

    private final byte version;

    private SparkVersion() {
        this.version = VERSION_1_0;
    }

    /**
     * Checks a version byte read from the wire.
     *
     * @throws IOException if this side does not speak that version
     */
    public SparkVersion(byte version) throws IOException {
        if (version != VERSION_1_0) {
            // Any byte other than 1 is refused, so a peer with another version fails at its first
            // header.
            throw new IOException("Unsupported Spark protocol version " + version + ", expected " + VERSION_1_0 + ".");
        }
        this.version = version;
    }

    public byte[] getHeader(int requestId, int bodyLength) {
        byte[] header = new byte[HEADER_LENGTH];
        fillHeader(requestId, bodyLength, header);
        return header;
    }

    /**
     * Writes the header into dest[0..13].
     */
    public void fillHeader(int requestId, int bodyLength, byte[] dest) {
        // dest must hold at least HEADER_LENGTH bytes. Bytes after index 13 are left as they are.
        System.arraycopy(TOKEN, 0, dest, 0, TOKEN.length);
        dest[5] = version;
        // For example, requestId 1 and bodyLength 300 give bytes 6-9 = 00 00 00 01 and bytes 10-13
        // = 00 00 01 2C.
        putInt(dest, 6, requestId);
        putInt(dest, 10, bodyLength);
    }

    private static void putInt(byte[] dest, int index, int value) {
        // The byte cast keeps the low eight bits, so negative ids are written in two's complement
        // as well.
        dest[index] = (byte) (value >>> 24);
        dest[index + 1] = (byte) (value >>> 16);
        dest[index + 2] = (byte) (value >>> 8);
        dest[index + 3] = (byte) value;
    }
}
