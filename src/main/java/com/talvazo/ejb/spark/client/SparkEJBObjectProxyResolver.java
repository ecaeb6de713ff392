package com.talvazo.ejb.spark.client;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Serialized form of an EJB object proxy: on read it builds a new handler (as
 * SparkHandlerResovler does) and returns its proxy.
 */
public class SparkEJBObjectProxyResolver implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SparkHandlerConfig handlerConfig;

    public SparkEJBObjectProxyResolver(SparkHandlerConfig handlerConfig) {
        this.handlerConfig = handlerConfig;
    }

    public SparkHandlerConfig getHandlerConfig() {
        return handlerConfig;
    }

    public Object readResolve() throws ObjectStreamException {
        SparkEJBObjectHandler handler = (SparkEJBObjectHandler) new SparkHandlerResovler(handlerConfig).readResolve();
        return handler.createEJBObjectProxy();
    }
}
