package com.talvazo.spark.io;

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

    public Object readObject(AbstractSparkInput in)
            throws IOException {
        return in.readObject();
    }

    public Object readObject(AbstractSparkInput in, Object[] fields)
            throws IOException {
        throw new UnsupportedOperationException(String.valueOf(this));
    }

    public Object readList(AbstractSparkInput in, int len)
            throws IOException {
        throw new UnsupportedOperationException(String.valueOf(this));
    }

    public Object readLengthList(AbstractSparkInput in, int len)
            throws IOException {
        throw new UnsupportedOperationException(String.valueOf(this));
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + type + "]";
    }
}
