package com.talvazo.ejb.spark.client;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Serialized form of an EJB home proxy: on read it builds a new handler (as
 * SparkHandlerResovler does) and returns its proxy.
 */
public class SparkEJBHomeProxyResolver implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SparkHandlerConfig handlerConfig;

    public SparkEJBHomeProxyResolver(SparkHandlerConfig handlerConfig) {
        this.handlerConfig = handlerConfig;
    }

    public SparkHandlerConfig getHandlerConfig() {
        return handlerConfig;
    }

    public Object readResolve() throws ObjectStreamException {
        // The cast holds only when the config's handler type is a home handler.
        SparkEJBHomeHandler handler = (SparkEJBHomeHandler) new SparkHandlerResovler(handlerConfig).readResolve();
        // A new proxy each time; it equals the sent one by deployment id.
        return handler.createEJBHomeProxy();
    }
}
