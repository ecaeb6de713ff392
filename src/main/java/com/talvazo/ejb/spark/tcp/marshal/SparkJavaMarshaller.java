/*
 * Serializes objects with Java serialization through SparkJDKObjectOutputStream, which is given
 * the SerializeReplacer from setSerializationHelper. The ByteBuffer and response methods build the
 * full array first, then copy it into the passed buffer when it fits or into a new buffer
 * otherwise. Responses get a V1_0 header before the body.
 */
package com.talvazo.ejb.spark.tcp.marshal;

import com.talvazo.ejb.spark.SparkMarshalException;
import com.talvazo.ejb.spark.protocol.SparkVersion;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.spark.io.SparkJDKObjectOutputStream;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class SparkJavaMarshaller
        implements Marshaller
{
    /**
     * Null until setSerializationHelper is called, and that null is then handed to the stream
     * unchanged.
     */
    private SerializeReplacer serializeReplacer;

    @Override
    public void setSerializationHelper(Object helper) {
        // A helper that is not a SerializeReplacer makes this cast throw ClassCastException.
        this.serializeReplacer = (SerializeReplacer) helper;
    }

    @Override
    public byte[] marshal(Object dataObject)
            throws SparkMarshalException {
        SparkJDKObjectOutputStream out = null;

        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            out = new SparkJDKObjectOutputStream(bout);
            /*
             * 序列化替换
             */
            out.setSerializeReplacer(this.serializeReplacer);

            out.writeObject(dataObject);
            out.flush();

            // The array is read only after flush, so every buffered byte is included.
            return bout.toByteArray();
        } catch (Exception e) {
            throw new SparkMarshalException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public ByteBuffer marshal(Object dataObject, ByteBuffer byteBuffer) throws SparkMarshalException {
        byte[] marshallerData = marshal(dataObject);
        int length = marshallerData.length;
        // When remaining() is smaller than the data, a new wrapped buffer is returned; otherwise
        // the array is filled from index 0 and the limit is set to the data length.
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

        // A 50-byte body gives HEADER_LENGTH + 50 bytes: the header from the request id and body
        // length, then the body.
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
        // After clear(), capacity is all the room there is; if it is too small, a new buffer of
        // exactly the needed size replaces it.
        if (byteBuffer.capacity() < SparkVersion.HEADER_LENGTH + responseBody.length) {
            byteBuffer = ByteBuffer.allocate(SparkVersion.HEADER_LENGTH + responseBody.length);
        }
        System.arraycopy(header, 0, byteBuffer.array(), byteBuffer.position(), SparkVersion.HEADER_LENGTH);
        System.arraycopy(responseBody, 0, byteBuffer.array(), byteBuffer.position() + SparkVersion.HEADER_LENGTH, responseBody.length);
        byteBuffer.limit(byteBuffer.position() + SparkVersion.HEADER_LENGTH + responseBody.length);
        return byteBuffer;
    }
}
