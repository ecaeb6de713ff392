/*
 * Reads Java-serialized objects through ObjectInputStreamWithLoader, passing the calling thread's
 * context class loader. Every exception, including a bad stream header, an unknown class or a
 * failed type check, is wrapped in SparkMarshalException. Errors on close are ignored.
 */
package com.talvazo.ejb.spark.tcp.marshal;

import com.talvazo.ejb.spark.SparkMarshalException;
import com.talvazo.enterprise.util.ObjectInputStreamWithLoader;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;

public class SparkJavaUnMarshaller
        implements UnMarshaller
{
    @Override
    public Object unmarshal(byte[] rawByte)
            throws SparkMarshalException {
        ByteArrayInputStream bis = new ByteArrayInputStream(rawByte);
        ObjectInputStream in = null;
        // The stream is created inside the try, so a failure in its constructor is wrapped too.
        try {
            in = new ObjectInputStreamWithLoader(bis, Thread.currentThread().getContextClassLoader());
            return in.readObject();
        } catch (Exception ioE) {
            throw new SparkMarshalException(ioE);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public Object unmarshal(ByteBuffer byteBuffer) throws SparkMarshalException {
        // Uses only the bytes from position to limit of the backing array, so the buffer's
        // position is unchanged and the buffer must be array-backed.
        ByteArrayInputStream bis = new ByteArrayInputStream(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), byteBuffer.remaining());
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStreamWithLoader(bis, Thread.currentThread().getContextClassLoader());
            return in.readObject();
        } catch (Exception ioE) {
            throw new SparkMarshalException(ioE);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked") public Object unmarshal(byte[] rawByte, Class expectClass)
            throws SparkMarshalException {
        ByteArrayInputStream bis = new ByteArrayInputStream(rawByte);
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStreamWithLoader(bis, Thread.currentThread().getContextClassLoader());
            // Class.cast throws ClassCastException when the object is not an expectClass, and the
            // catch wraps it; a null result passes the cast.
            return expectClass.cast(in.readObject());
        } catch (Exception ioE) {
            throw new SparkMarshalException(ioE);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public Object unmarshal(ByteBuffer byteBuffer, Class expectClass) throws SparkMarshalException {
        ByteArrayInputStream bis = new ByteArrayInputStream(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), byteBuffer.remaining());
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStreamWithLoader(bis, Thread.currentThread().getContextClassLoader());
            // Applies the same cast check as the array form.
            return expectClass.cast(in.readObject());
        } catch (Exception ioE) {
            throw new SparkMarshalException(ioE);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
