package com.talvazo.spark.io;

import com.caucho.hessian.io.AbstractHessianOutput;

import java.io.IOException;

/**
 * Writes an object to the output.
 */
public interface Serializer {

    /**
     * Writes obj to out. Write failures surface as IOException.
     */
    public void writeObject(Object obj, AbstractHessianOutput out)
            throws IOException;
}
