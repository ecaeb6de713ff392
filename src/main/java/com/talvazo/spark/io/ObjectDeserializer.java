/*
 * Deserializer tied to a class that reads the next value with no type hint; the stored type is
 * used only by getType and toString. Reading from field names or as a list is rejected with
 * UnsupportedOperationException.
 */
package com.talvazo.spark.io;

import com.caucho.hessian.io.AbstractDeserializer;
import com.caucho.hessian.io.AbstractHessianInput;

import java.io.IOException;

/**
 * Deserializing an object.
 */
public class ObjectDeserializer extends AbstractDeserializer {
    private Class<?> type;

    public ObjectDeserializer(Class<?> cl) {
        type = cl;
    }

    public Class<?> getType() {
        return type;
    }

    public Object readObject(AbstractHessianInput in)
            throws IOException {
        // The stored type is not passed on, so the value comes back as whatever type the stream
        // names.
        return in.readObject();
    }

    public Object readObject(AbstractHessianInput in, Object[] fields)
            throws IOException {
        // The message comes from toString, for example "ObjectDeserializer[class
        // java.lang.Object]".
        throw new UnsupportedOperationException(String.valueOf(this));
    }

    public Object readList(AbstractHessianInput in, int len)
            throws IOException {
        throw new UnsupportedOperationException(String.valueOf(this));
    }

    public Object readLengthList(AbstractHessianInput in, int len)
            throws IOException {
        throw new UnsupportedOperationException(String.valueOf(this));
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + type + "]";
    }
}
