/*
 * Pairs a request id with the raw reply bytes that ClientInvoker unmarshals into an
 * InvocationResponse.
 */
package com.talvazo.ejb.spark.tcp;

public class ResponseRawBytes {

    private int id;

    /**
     * The array is stored and returned as given, not copied.
     */
    private byte[] rawBytes;

    public ResponseRawBytes(int id, byte[] rawBytes) {
        this.id = id;
        this.rawBytes = rawBytes;
    }

    public int getId() {
        return id;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

}
