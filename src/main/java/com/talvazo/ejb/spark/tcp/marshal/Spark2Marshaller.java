/*
 * Serializes objects with Hessian 2 output, using a SerializerFactory when one is set. Each
 * ByteBuffer method first builds the full array with marshal and then copies it into the caller's
 * buffer or a new one, so callers must use the returned buffer. Response methods put a V1_0 header
 * of HEADER_LENGTH bytes, built from the request id and body length, before the body.
 */
package com.talvazo.ejb.spark.tcp.marshal;

import com.caucho.hessian.io.Hessian2Output;
import com.talvazo.ejb.spark.SparkMarshalException;
import com.talvazo.ejb.spark.protocol.SparkVersion;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.spark.io.SerializerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Spark2Marshaller
        implements Marshaller
{
    private SerializerFactory serializerFactory;

    public SerializerFactory getSerializerFactory() {
        return serializerFactory;
    }

    public void setSerializerFactory(SerializerFactory serializerFactory) {
        this.serializerFactory = serializerFactory;
    }

    @Override
    public void setSerializationHelper(Object helper) {
        // The helper must be a SerializerFactory, or this cast throws ClassCastException.
        this.serializerFactory = (SerializerFactory) helper;
    }

    @Override
    public byte[] marshal(Object dataObject)
            throws SparkMarshalException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        Hessian2Output s2Out = new Hessian2Output(bOut);
        // With no factory set, the Hessian output keeps its own default.
        if (serializerFactory != null) {
            s2Out.setSerializerFactory(serializerFactory);
        }
        try {
            s2Out.writeObject(dataObject);
            s2Out.flush();
        } catch (IOException ioE) {
            throw new SparkMarshalException(ioE);
        } finally {
            if (s2Out != null) {
                try {
                    // Errors on close are ignored; the bytes already flushed into bOut are still
                    // returned.
                    s2Out.close();
                } catch (Exception e) {
                }
                s2Out = null;
            }
        }

        return bOut.toByteArray();
    }

    @Override
    public ByteBuffer marshal(Object dataObject, ByteBuffer byteBuffer) throws SparkMarshalException {
        byte[] marshallerData = marshal(dataObject);
        int length = marshallerData.length;

        // The fit is tested with remaining() before clear() resets position to 0. A 100-byte
        // result with 64 bytes remaining gives a new wrapped 100-byte buffer; with room, the
        // buffer ends at position 0 and limit 100. It must be array-backed for array() to work.
        if (byteBuffer.remaining() < length) {
            byteBuffer = ByteBuffer.wrap(marshallerData);
        } else {
            byteBuffer.clear();
            System.arraycopy(marshallerData, 0, byteBuffer.array(), byteBuffer.position(), length);
            byteBuffer.limit(byteBuffer.position()+length);
        }

        return byteBuffer;
    }

    @Override
    public byte[] marshalResponse(int requestId, InvocationResponse response) throws SparkMarshalException {
        byte[] responseBody = marshal(response);

        // A 200-byte body gives HEADER_LENGTH + 200 bytes, with the header first.
        byte[] responsebytes = new byte[SparkVersion.HEADER_LENGTH + responseBody.length];

        byte[] header = SparkVersion.V1_0.getHeader(requestId, responseBody.length);

        System.arraycopy(header, 0, responsebytes, 0, SparkVersion.HEADER_LENGTH);
        System.arraycopy(responseBody, 0, responsebytes, SparkVersion.HEADER_LENGTH, responseBody.length);

        return responsebytes;
    }

    @Override
    public ByteBuffer marshalResponse(int requestId, InvocationResponse response, ByteBuffer byteBuffer)
            throws SparkMarshalException {
        byte[] responseBody = marshal(response);

        byte[] header = SparkVersion.V1_0.getHeader(requestId, responseBody.length);

        byteBuffer.clear();
        // Capacity is checked because clear() has just reset position to 0; a smaller buffer is
        // replaced by one of exactly header plus body length.
        if (byteBuffer.capacity() < SparkVersion.HEADER_LENGTH + responseBody.length) {
            byteBuffer = ByteBuffer.allocate(SparkVersion.HEADER_LENGTH + responseBody.length);
        }

        System.arraycopy(header, 0, byteBuffer.array(), byteBuffer.position(), SparkVersion.HEADER_LENGTH);
        System.arraycopy(responseBody, 0, byteBuffer.array(), byteBuffer.position() + SparkVersion.HEADER_LENGTH, responseBody.length);
        // Position stays 0, so the buffer can be read or sent without flip().
        byteBuffer.limit(byteBuffer.position() + SparkVersion.HEADER_LENGTH + responseBody.length);
        return byteBuffer;
    }
}
