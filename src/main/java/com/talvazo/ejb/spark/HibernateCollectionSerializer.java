/*
 * Hessian serializer for Hibernate persistent collections. The constructor probes the context
 * class loader for the Hibernate 3 class names, falls back to the 2.1 names, and enables the
 * Hibernate path only when the static isInitialized method is found. writeObject then either wraps
 * the object for Java serialization, when a system property asks for it, or asks Hibernate whether
 * the collection is loaded. It writes the collection, or an empty map or list, through the map or
 * collection serializer.
 */
package com.talvazo.ejb.spark;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.CollectionSerializer;
import com.caucho.hessian.io.MapSerializer;
import com.caucho.hessian.io.Serializer;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Spark serializer for hibernate collection proxies. Uninitialized collections
 * are written as empty collections or maps.
 */
public class HibernateCollectionSerializer implements Serializer {
	private static final Logger _logger = Logger.getLogger(LogCategory.EJB.getName());
	/**
	 * Both delegates are told not to send the Java type, so the persistent collection's class name
	 * is not written.
	 */
	private CollectionSerializer collectionSerializer = new CollectionSerializer();

	private MapSerializer mapSerializer = new MapSerializer();

	/**
	 * Shared empty instances written in place of uninitialized collections; no shown code ever
	 * fills them.
	 */
	private static ArrayList emptyList = new ArrayList(0);

	private static HashMap emptyMap = new HashMap();

	private Class hibernate = null;

	private Method isInitialized = null;

	private boolean hibernateEnvironment = false;

	private Class persistentCollection = null;

	private Class persistentMap = null;

	private static boolean useJDKSerialization = false;

	static {
		// Read once at class load. Boolean.valueOf lets only "true", in any case, enable the
		// wrapper path.
		String useJDKSerializationPro = System.getProperty(EjbSparkConstants.SPARK_HIBERNATE_USE_JAVA_SERIALIZATION);
		if (useJDKSerializationPro != null) {
			useJDKSerialization = Boolean.valueOf(useJDKSerializationPro).booleanValue();
		}
	}

	public HibernateCollectionSerializer() {
		collectionSerializer.setSendJavaType(false);
		mapSerializer.setSendJavaType(false);

		// The context class loader of the constructing thread decides which Hibernate version, if
		// any, is found.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try {
			hibernate = classLoader.loadClass("org.hibernate.Hibernate");
			persistentCollection = classLoader.loadClass("org.hibernate.collection.PersistentCollection");
			persistentMap = classLoader.loadClass("org.hibernate.collection.PersistentMap");
		} catch (Exception ex) {
			if (_logger.isLoggable(Level.FINEST)) {
				_logger.log(Level.FINEST, "Failed to initialize the enviroment of hibernate 3.0.", ex);
			}

			// Any failure above, even for only one of the three classes, switches to the Hibernate
			// 2.1 names.
			try {
				hibernate = classLoader.loadClass("net.sf.hibernate.Hibernate");
				persistentCollection = classLoader.loadClass("net.sf.hibernate.collection.PersistentCollection");
				persistentMap = classLoader.loadClass("net.sf.hibernate.collection.Map");
			} catch (Exception ex1) {
				if (_logger.isLoggable(Level.FINEST)) {
					_logger.log(Level.FINEST, "Failed to initialize the enviroment of hibernate 2.1.", ex1);
				}
			}
		}
		if (hibernate == null || persistentCollection == null) {
			return;
		}

		try {
			// Reached only when both Hibernate and PersistentCollection loaded. The environment
			// flag is set only once isInitialized is found.
			isInitialized = hibernate.getDeclaredMethod("isInitialized", new Class[] { Object.class });
			hibernateEnvironment = true;
			if (_logger.isLoggable(Level.FINEST)) {
				_logger.log(Level.FINEST, "Hibernate is used in the current application enviroment.");
			}
		} catch (Exception ex) {
			if (_logger.isLoggable(Level.FINEST)) {
				_logger.log(Level.FINEST, "Failed to initialize the enviroment of hibernate.", ex);
			}
			return;
		}
	}

	public boolean isHibernateEnvironment() {
		return hibernateEnvironment;
	}

	/**
	 * Valid only when isHibernateEnvironment() is true; otherwise persistentCollection is null.
	 */
	public boolean isHibernateCollection(Class serializerClass) {
		return persistentCollection.isAssignableFrom(serializerClass);
	}

	@Override
	public void writeObject(Object os, AbstractHessianOutput out) throws IOException {
		if (useJDKSerialization) {
			HibernateCollectionWrapper wrapper = HibernateCollectionWrapper.serializerObject(os);
			out.writeObject(wrapper);
			out.flush();
			return;
		}

		boolean isInit = false;
		try {
			// isInitialized is static, so the receiver argument is ignored. Any reflective failure
			// counts as not initialized, and an empty collection is written.
			isInit = (Boolean) isInitialized.invoke(hibernate, new Object[] { os });
		} catch (Exception ex) {
			isInit = false;
		}

		// Maps are tested first because they need the map serializer.
		if (persistentMap.isAssignableFrom(os.getClass())) {
			if (isInit) {
				mapSerializer.writeObject(os, out);
			} else {
				mapSerializer.writeObject(emptyMap, out);
			}
		} else {
			if (isInit) {
				collectionSerializer.writeObject(os, out);
			} else {
				collectionSerializer.writeObject(emptyList, out);
			}
		}

		out.flush();
	}
}
