/*
 * Provides one shared replacer that swaps any object SparkJndiRequestHandler reports as backed by
 * a BaseEjbProxyHandler for the form BaseEjbProxyHandlerSerializer.replaceEJBObject returns. Every
 * other object passes through unchanged.
 */
package com.talvazo.ejb.spark.tcp.marshal;

import com.talvazo.ejb.spark.BaseEjbProxyHandlerSerializer;
import com.talvazo.ejb.spark.server.SparkJndiRequestHandler;

import java.io.IOException;

public class EjbObjectSerializeReplacer
        implements SerializeReplacer
{
    private static EjbObjectSerializeReplacer instance = new EjbObjectSerializeReplacer();

    private EjbObjectSerializeReplacer() {
        // no-op
    }

    public static EjbObjectSerializeReplacer getInstance() {
        return instance;
    }

    @Override
    public Object replace(Object obj) throws IOException {
        if (SparkJndiRequestHandler.proxyByBaseEjbProxyHandler(obj)) {
            return BaseEjbProxyHandlerSerializer.replaceEJBObject(obj);
        }

        return obj;
    }
}
