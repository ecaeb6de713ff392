/*
 * Carries an object handler through serialization; on reading, readResolve asks it for a new
 * object proxy and wraps that in a new handle.
 */
package com.talvazo.ejb.spark.client;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class SparkEJBObjectHandleResolver implements Serializable {

    private final SparkEJBObjectHandler handler;

    public SparkEJBObjectHandleResolver(SparkEJBObjectHandler handler) {
        this.handler = handler;
    }

    public Object readResolve() throws ObjectStreamException {
        SparkEJBObjectProxy objectProxy = handler.createEJBObjectProxy();
        return new SparkEJBObjectHandle(objectProxy);
    }
}
