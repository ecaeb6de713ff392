package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.protocol.SparkVersion;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class represents a request which is sent to server.
 *
 */
public abstract class Request {

    /**
     * The request identifier.
     */
    private int requestId;

    /**
     * The type of request.
     */
    private byte requestType;

    /**
     * Identfies the type of serialization used for the payload.
     */
    private byte serializationType;

    /**
     * "Opaque" data. The actual contents of this data will depend on the type of request that it is.
     */
    private byte[] requestBytes;

    /**
     * The array of bytes that represent the Spark protocol header.
     */
    private byte[] requestHead;

    /**
     * Constructs a request with the given request type.
     *
     * @param requestType is byte type of Request.
     */

    protected Request(byte requestType) {
        // Only the type is set. The id and serialization type stay 0, and the payload and head
        // stay null until set.
        this.setRequestType(requestType);
    }

    /**
     * Gets the request payload in the form of a byte array.
     *
     * @return request payload
     */

    public byte[] getRequestBytes() {
        // Returns the stored array itself, so changes by the caller show in this request.
        return requestBytes;
    }

    /**
     * Sets the request payload in the form of a byte array.
     *
     * @param requestBytes
     */

    public void setRequestBytes(byte[] requestBytes) {
        this.requestBytes = requestBytes;
    }

    /**
     * Gets this request's request identifier.
     *
     * @return request identifier
     */

    public int getRequestId() {
        return requestId;
    }

    /**
     * Sets this request's request identifier.
     *
     * @param requestId
     */

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    /**
     * Gets the type of request.
     *
     * @return request type
     */

    public byte getRequestType() {
        return requestType;
    }

    /**
     * Sets the type of request.
     *
     * @param requestType
     */

    public void setRequestType(byte requestType) {
        this.requestType = requestType;
    }

    /**
     * Gets the type of serialization.
     *
     * @return serialization type
     */

    public byte getSerializationType() {
        return serializationType;
    }

    /**
     * Sets the type of serialization.
     *
     * @param serializationType
     */

    public void setSerializationType(byte serializationType) {
        this.serializationType = serializationType;
    }

    /**
     * Gets request header as byte array.
     *
     * @return request header
     */

    public byte[] getRequestHead() {
        return requestHead;
    }

    /**
     * Generates request header.
     *
     */
    public void generateRequestHead() {
        // Built from the id and length as they are now. Call it after setRequestId and after the
        // payload is set. Later changes to either leave the head stale, and it stays null until
        // this runs.
        requestHead = SparkVersion.V1_0.getHeader(this.getRequestId(), this.getRequestLength());
    }

    /**
     * Returns the length of this request.
     *
     * @return request length
     */

    public abstract int getRequestLength();

    /**
     * Implementations write the request to the given stream.
     */
    public abstract void sendRequest(OutputStream outputStream) throws IOException;

}
