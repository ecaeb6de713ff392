/*
 * Reads a stream value through the input's readInputStream; DESER is a shared instance, usable
 * everywhere because the class keeps no state.
 */
package com.talvazo.spark.io;

import com.caucho.hessian.io.AbstractDeserializer;
import com.caucho.hessian.io.AbstractHessianInput;

import java.io.IOException;

/**
 * Deserializing an input stream.
 */
public class InputStreamDeserializer extends AbstractDeserializer {
    public static final InputStreamDeserializer DESER = new InputStreamDeserializer();

    public Object readObject(AbstractHessianInput in)
            throws IOException {
        return in.readInputStream();
    }
}
