/*
 * Reads Hessian 2 data back into objects, always with the EjbObjectSerializerFactory instance.
 * Each method wraps the bytes in a fresh stream and Hessian2Input. Only IOException becomes
 * SparkMarshalException, runtime exceptions pass through, and errors on close are ignored.
 */
package com.talvazo.ejb.spark.tcp.marshal;

import com.caucho.hessian.io.Hessian2Input;
import com.talvazo.ejb.spark.EjbObjectSerializerFactory;
import com.talvazo.ejb.spark.SparkMarshalException;
import com.talvazo.spark.io.SerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Spark2UnMarshaller
        implements UnMarshaller
{
    /**
     * Fixed when the object is built; no setter changes it.
     */
    private SerializerFactory serializerFactory = EjbObjectSerializerFactory.getInstance();

    @Override
    public Object unmarshal(byte[] rawByte)
            throws SparkMarshalException {
        ByteArrayInputStream bIn = new ByteArrayInputStream(rawByte);
        Hessian2Input s2In = new Hessian2Input(bIn);
        s2In.setSerializerFactory(serializerFactory);
        try {
            return s2In.readObject();
        } catch (IOException ioE) {
            throw new SparkMarshalException(ioE);
        } finally {
            if (s2In != null) {
                try {
                    s2In.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public Object unmarshal(ByteBuffer byteBuffer) throws SparkMarshalException {
        // Reads the bytes between position and limit straight from the backing array, counting
        // arrayOffset, so the buffer's position does not move and the buffer must be array-backed.
        // With arrayOffset 0, position 16 and limit 116, it reads the 100 bytes from index 16.
        ByteArrayInputStream bIn = new ByteArrayInputStream(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), byteBuffer.remaining());
        Hessian2Input s2In = new Hessian2Input(bIn);
        s2In.setSerializerFactory(serializerFactory);
        try {
            return s2In.readObject();
        } catch (IOException ioE) {
            throw new SparkMarshalException(ioE);
        } finally {
            if (s2In != null) {
                try {
                    s2In.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public Object unmarshal(byte[] rawByte, Class expectClass)
            throws SparkMarshalException {
        ByteArrayInputStream bIn = new ByteArrayInputStream(rawByte);
        Hessian2Input s2In = new Hessian2Input(bIn);
        s2In.setSerializerFactory(serializerFactory);
        try {
            // No cast check follows; whatever Hessian's readObject(Class) returns is passed back.
            return s2In.readObject(expectClass);
        } catch (IOException ioE) {
            throw new SparkMarshalException(ioE);
        } finally {
            if (s2In != null) {
                try {
                    s2In.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public Object unmarshal(ByteBuffer byteBuffer, Class expectClass) throws SparkMarshalException {
        // Takes the same position-to-limit slice as the other ByteBuffer method.
        ByteArrayInputStream bIn = new ByteArrayInputStream(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), byteBuffer.remaining());
        Hessian2Input s2In = new Hessian2Input(bIn);
        s2In.setSerializerFactory(serializerFactory);
        try {
            return s2In.readObject(expectClass);
        } catch (IOException ioE) {
            throw new SparkMarshalException(ioE);
        } finally {
            if (s2In != null) {
                try {
                    s2In.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
