package com.talvazo.spark.io;

import java.io.IOException;

/**
 * Deserializing an input stream.
 */
public class InputStreamDeserializer extends AbstractDeserializer {
    public static final InputStreamDeserializer DESER = new InputStreamDeserializer();

    public Object readObject(AbstractSparkInput in)
            throws IOException {
        return in.readInputStream();
    }
}
