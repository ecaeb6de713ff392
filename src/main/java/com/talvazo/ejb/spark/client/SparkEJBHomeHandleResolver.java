/*
 * Written in place of a home handle; on deserialization readResolve asks the handler for a new
 * home proxy and returns a fresh handle around it.
 */
package com.talvazo.ejb.spark.client;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class SparkEJBHomeHandleResolver implements Serializable {

    private final SparkEJBHomeHandler handler;

    public SparkEJBHomeHandleResolver(SparkEJBHomeHandler handler) {
        this.handler = handler;
    }

    public Object readResolve() throws ObjectStreamException {
        SparkEJBHomeProxy proxy = handler.createEJBHomeProxy();
        return new SparkEJBHomeHandle(proxy);
    }
}
