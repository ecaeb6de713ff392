/*
 * Defines how objects become bytes, either as a new array or in a ByteBuffer; the marshalResponse
 * forms put a header carrying the request id before the body. Each implementation casts the
 * untyped helper to its own type.
 */
package com.talvazo.ejb.spark.tcp.marshal;

import com.talvazo.ejb.spark.SparkMarshalException;
import com.talvazo.ejb.spark.tcp.InvocationResponse;

import java.nio.ByteBuffer;

public interface Marshaller
{
    void setSerializationHelper(Object helper);

    byte[] marshal(Object dataObject)
            throws SparkMarshalException;

    ByteBuffer marshal(Object dataObject, ByteBuffer byteBuffer)
            throws SparkMarshalException;

    byte[] marshalResponse(int requestId, InvocationResponse response)
            throws SparkMarshalException;

    ByteBuffer marshalResponse(int requestId, InvocationResponse response, ByteBuffer byteBuffer)
            throws SparkMarshalException;
}
