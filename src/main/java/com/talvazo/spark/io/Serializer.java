package com.talvazo.spark.io;

import java.io.IOException;

/**
 * Writes an object to the output.
 */
public interface Serializer {

    public void writeObject(Object obj, AbstractSparkOutput out)
            throws IOException;
}
