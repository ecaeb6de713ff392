/*
 * Extends SerializerFactory with EJB-aware choices over the Hessian Serializer and Deserializer
 * types. EJB homes, EJB objects and IntraVmProxy instances are written by
 * BaseEjbProxyHandlerSerializer, and Hibernate collections by HibernateCollectionSerializer when
 * that serializer reports a Hibernate environment. IntraVmHandle types are read by
 * SparkEJBHandleDeserializer. getInstance keeps one factory per context class loader and applies
 * two collection settings that are read from system properties at class load.
 */
package com.talvazo.ejb.spark;

import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.HessianRemoteObject;
import com.caucho.hessian.io.Serializer;
import com.talvazo.enterprise.ejb.core.ivm.IntraVmHandle;
import com.talvazo.enterprise.ejb.core.ivm.IntraVmProxy;
import com.talvazo.enterprise.ejb.util.LogCategory;
import com.talvazo.spark.io.SerializerFactory;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

public class EjbObjectSerializerFactory extends SerializerFactory {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());
    /**
     * Weak keys let an entry go once its class loader is no longer strongly referenced, and soft
     * values let a cached factory be cleared under memory pressure and rebuilt later by
     * getInstance.
     */
    private static final Map<ClassLoader, SoftReference<EjbObjectSerializerFactory>> factoryCache = Collections.synchronizedMap(new WeakHashMap<ClassLoader, SoftReference<EjbObjectSerializerFactory>>());
    private static boolean allowCustomerCollection = true;
    private static boolean serializeCollectionType = true;
    
    static {
        // Read once when the class is initialized, so later changes to these system properties
        // don't reach any factory. Boolean.valueOf gives true only for "true" in any case, so any
        // other value, a typo included, turns the setting off.
        String allowCustomerCollection = System.getProperty(EjbSparkConstants.SPARK_ALLOW_CUSTOMER_COLLECTION);
        if ( allowCustomerCollection != null ) {
            EjbObjectSerializerFactory.allowCustomerCollection = Boolean.valueOf(allowCustomerCollection);
        }
        String serializeCollectionType = System.getProperty(EjbSparkConstants.SPARK_SEND_COLLECTION_TYPE);
        if ( serializeCollectionType != null ) {
            EjbObjectSerializerFactory.serializeCollectionType = Boolean.valueOf(serializeCollectionType);
        }
    }
    
    public static EjbObjectSerializerFactory getInstance() {
        // A null context class loader works as a key too, since WeakHashMap accepts a null key.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The synchronized map locks on itself, so this read does not race with the puts below.
        SoftReference<EjbObjectSerializerFactory> factoryRef = factoryCache.get(loader);
        EjbObjectSerializerFactory factory = null;
        if ( factoryRef != null ) {
            factory = factoryRef.get();
            if ( factory != null ) {
                return factory;
            }
        }
        // A second lookup under the map's own lock keeps two threads from each building and
        // storing a factory for the same loader. The soft reference may also have been cleared
        // since the first look, hence the null check on the result of get().
        synchronized (factoryCache) {
            factoryRef = factoryCache.get(loader);
            if ( factoryRef != null ) {
                factory = factoryRef.get();
            }
            if ( factory == null ) {
                factory = new EjbObjectSerializerFactory();
                factory.setSendCollectionType(serializeCollectionType);
                factory.setSerializeCollectionProperty(allowCustomerCollection);
                factoryRef = new SoftReference<EjbObjectSerializerFactory>(factory);
                factoryCache.put(loader, factoryRef);
            }
        }
        return factory;
    }

    private EjbObjectSerializerFactory() {
    }

    /**
     * An instance field, so each cached factory has its own HibernateCollectionSerializer.
     */
    private HibernateCollectionSerializer hibernateCollectionSerializer = new HibernateCollectionSerializer();

    @Override
    public Serializer getSerializer(Class clazz) throws HessianProtocolException {
        // fast check
        if ( !HessianRemoteObject.class.isAssignableFrom(clazz) ) {           
            // EJB homes, EJB objects and IntraVmProxy types are tested before the Hibernate check,
            // so they never reach the Hibernate serializer. HessianRemoteObject types skip both
            // tests and go straight to the base factory.
            if ( EJBHome.class.isAssignableFrom(clazz) ||
                 EJBObject.class.isAssignableFrom(clazz) ||
                 IntraVmProxy.class.isAssignableFrom(clazz) ) {
                return BaseEjbProxyHandlerSerializer.create();
            } 
            if ( hibernateCollectionSerializer.isHibernateEnvironment() ) {
               if ( hibernateCollectionSerializer.isHibernateCollection(clazz)) {
                   return hibernateCollectionSerializer;
               }
            }
        }          
        
        return super.getSerializer(clazz);
    }

    @Override
    public Deserializer getDeserializer(Class clazz) throws HessianProtocolException {
        // A new SparkEJBHandleDeserializer is built on each call. Writing IntraVmHandle values
        // still follows getSerializer's rules.
        if ( IntraVmHandle.class.isAssignableFrom(clazz) ) {
            return new SparkEJBHandleDeserializer(clazz);
        } else {
            return super.getDeserializer(clazz);
        }
    }
    
}
