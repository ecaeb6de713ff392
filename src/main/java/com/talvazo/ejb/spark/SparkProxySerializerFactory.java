/*
 * Serializer factory cached per thread context class loader, with two collection settings read
 * once from system properties and applied to each new factory. Lookups route Hibernate collection
 * classes to a dedicated serializer and all other classes to the parent factory.
 */
package com.talvazo.ejb.spark;

import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.Serializer;
import com.talvazo.spark.io.SerializerFactory;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class SparkProxySerializerFactory extends SerializerFactory {

    /**
     * Weak keys let an unused class loader be collected; soft values may be cleared under memory
     * pressure, after which getInstance builds and caches a new factory.
     */
    private static final Map<ClassLoader, SoftReference<SparkProxySerializerFactory>> factoryCache = Collections.synchronizedMap(new WeakHashMap<>());
    private static boolean allowCustomerCollection = true;
    private static boolean serializeCollectionType = true;

    static {
        // Read once at class load, so a property set later has no effect; Boolean.valueOf is true
        // only for "true" in any case, so "yes" turns a setting off.
        String allowCustomerCollection = System.getProperty(EjbSparkConstants.SPARK_ALLOW_CUSTOMER_COLLECTION);
        if (allowCustomerCollection != null) {
            SparkProxySerializerFactory.allowCustomerCollection = Boolean.valueOf(allowCustomerCollection);
        }
        String serializeCollectionType = System.getProperty(EjbSparkConstants.SPARK_SEND_COLLECTION_TYPE);
        if (serializeCollectionType != null) {
            SparkProxySerializerFactory.serializeCollectionType = Boolean.valueOf(serializeCollectionType);
        }
    }

    /**
     * Fast path reads the synchronized cache; a cleared soft reference or a missing entry falls
     * through to the double-checked creation under the cache's lock.
     */
    public static SparkProxySerializerFactory getInstance() {
        // Each context loader gets its own factory; WeakHashMap also accepts a null loader as a
        // key.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        SparkProxySerializerFactory factory = null;
        SoftReference<SparkProxySerializerFactory> factoryRef = factoryCache.get(loader);

        if (factoryRef != null) {
            factory = factoryRef.get();
            if (factory != null) {
                return factory;
            }
        }

        synchronized (factoryCache) {
            // double check
            factoryRef = factoryCache.get(loader);

            if (factoryRef != null) {
                factory = factoryRef.get();
            }

            if (factory == null) {
                factory = new SparkProxySerializerFactory();
                factory.setSendCollectionType(serializeCollectionType);
                factory.setSerializeCollectionProperty(allowCustomerCollection);
                factoryRef = new SoftReference<>(factory);
                factoryCache.put(loader, factoryRef);
            }


            return factory;
        }
    }
    /**
     * Each factory instance has its own Hibernate serializer.
     */
    private HibernateCollectionSerializer hibernateCollectionSerializer = new HibernateCollectionSerializer();

    @Override
    public Serializer getSerializer(Class cl) throws HessianProtocolException {
        // The environment check comes first, so outside Hibernate every class goes to the parent
        // lookup.
        if (hibernateCollectionSerializer.isHibernateEnvironment() && hibernateCollectionSerializer.isHibernateCollection(cl)) {
            return hibernateCollectionSerializer;
        } else {
            return super.getSerializer(cl);
        }
    }
}
