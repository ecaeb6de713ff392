/*
 * Provides one shared client-side replacer that turns EJB home and EJB object proxies into
 * resolver objects built from their handler's configuration. Any other object is returned
 * unchanged.
 */
package com.talvazo.ejb.spark.tcp.marshal;

import com.talvazo.ejb.spark.client.SparkEJBHomeHandler;
import com.talvazo.ejb.spark.client.SparkEJBHomeProxy;
import com.talvazo.ejb.spark.client.SparkEJBHomeProxyResolver;
import com.talvazo.ejb.spark.client.SparkEJBObjectHandler;
import com.talvazo.ejb.spark.client.SparkEJBObjectProxy;
import com.talvazo.ejb.spark.client.SparkEJBObjectProxyResolver;

import java.io.IOException;
import java.lang.reflect.Proxy;

public class SparkProxySerializeReplacer
        implements SerializeReplacer
{
    private static SparkProxySerializeReplacer instance = new SparkProxySerializeReplacer();

    private SparkProxySerializeReplacer() {
        // no-op
    }

    public static SparkProxySerializeReplacer getInstance() {
        return instance;
    }

    @Override public Object replace(Object obj) throws IOException {
        if (obj instanceof SparkEJBHomeProxy) {
            // Expects the proxy's handler to be a SparkEJBHomeHandler; any other handler type
            // makes this cast throw ClassCastException.
            SparkEJBHomeHandler handler = (SparkEJBHomeHandler) Proxy.getInvocationHandler(obj);

            SparkEJBHomeProxyResolver resolver = new SparkEJBHomeProxyResolver(handler.getHandlerConfig());

            return resolver;
        }

        // Home proxies are checked first, so an object that is both kinds is replaced as a home
        // proxy.
        if (obj instanceof SparkEJBObjectProxy) {
            SparkEJBObjectHandler handler = (SparkEJBObjectHandler) Proxy.getInvocationHandler(obj);

            SparkEJBObjectProxyResolver resolver = new SparkEJBObjectProxyResolver(handler.getHandlerConfig());

            return resolver;
        }

        return obj;
    }
}
