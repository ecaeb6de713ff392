package com.talvazo.ejb.spark.client;

import com.talvazo.ejb.spark.SparkClientContext;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Serialized form of an EJB object proxy: on read it builds a new handler (as
 * SparkHandlerResovler does) and returns its proxy. A config built by the server carries no
 * connection manager; it takes the one of the call being answered.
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
        if (handlerConfig.getConnMgr() == null) {
            handlerConfig.setConnMgr(SparkClientContext.currentConnMgr());
        }
        SparkEJBObjectHandler handler = (SparkEJBObjectHandler) new SparkHandlerResovler(handlerConfig).readResolve();
        return handler.createEJBObjectProxy();
    }
}
