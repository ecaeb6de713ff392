/*
 * Defines how an object is read back from a byte array or a ByteBuffer, optionally against an
 * expected class.
 */
package com.talvazo.ejb.spark.tcp.marshal;

import com.talvazo.ejb.spark.SparkMarshalException;

import java.nio.ByteBuffer;

public interface UnMarshaller
{
    Object unmarshal(byte[] rawByte)
            throws SparkMarshalException;
    Object unmarshal(ByteBuffer byteBuffer)
            throws SparkMarshalException;
    Object unmarshal(byte[] rawByte, Class expectClass)
            throws SparkMarshalException;
    Object unmarshal(ByteBuffer byteBuffer, Class expectClass)
            throws SparkMarshalException;
}
