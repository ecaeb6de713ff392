/*
 * Wraps a received request buffer and reads its header in the constructor. The first two bytes
 * give the request type and the serialization type, and the close and bootstrap flags are derived
 * from the type.
 */
package com.talvazo.ejb.spark.tcp;

import com.talvazo.ejb.spark.SerializationType;

import java.nio.ByteBuffer;

public class RequestRawBytes {

    private int id;
    
    private int requestType;

    private SerializationType serializationType;

    private ByteBuffer rawByte;

    private boolean close;

    private boolean bootstrap;

    public RequestRawBytes(int id, ByteBuffer rawByte) {
        this.id = id;
        this.rawByte = rawByte;
        // ByteBuffer.get returns a signed byte, so the type ranges from -128 to 127, and a leading
        // byte of 0xFF gives -1, the close-socket code. The two reads advance the buffer by two
        // bytes. getRawByte then returns the buffer positioned at the payload, and wrapping the
        // same buffer again would read payload bytes as the header.
        this.requestType = this.rawByte.get();
        this.serializationType = SerializationType.parseSerializationType(this.rawByte.get());
        this.close = requestType == InvocationRequest.CLOSE_SOCKET;
        this.bootstrap = requestType == InvocationRequest.BOOTSTRAP_PROTOCOL_REQUEST;
    }

    public int getId() {
        return id;
    }

    public ByteBuffer getRawByte() {
        return rawByte;
    }

    public int getRequestType() {
        return requestType;
    }

    public SerializationType getSerializationType() {
        return serializationType;
    }

    public boolean isClose() {
        return close;
    }

    public boolean isBootstrap() {
        return bootstrap;
    }

}
