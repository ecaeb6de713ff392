/*
 * Deserializes objects while resolving each class, and each interface of a dynamic proxy, through
 * the given class loader, but only after SerializerChecker has allowed the name. A null loader
 * leaves resolution to the default ObjectInputStream lookup, after the same check.
 */
package com.talvazo.enterprise.util;

import com.talvazo.spark.io.security.SerializerChecker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

/**
 * Object input stream that loads the classes named in the stream through a given class loader,
 * after SerializerChecker has allowed each name.
 */
public class ObjectInputStreamWithLoader extends ObjectInputStream {

    private final ClassLoader loader;

    public ObjectInputStreamWithLoader(InputStream in, ClassLoader loader) throws IOException {
        super(in);
        this.loader = loader;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        // The check comes before any lookup, so a refused name fails with InvalidClassException
        // before its class is loaded.
        check(name);
        if (loader != null) {
            try {
                // Passing false keeps the class's static initializers from running while it is
                // resolved.
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                // primitive types and arrays of them: the default lookup knows them
            }
        }
        // Reached when the loader is null or does not know the name.
        return super.resolveClass(desc);
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        // Every interface name is checked before any is loaded, so one refused name rejects the
        // whole proxy.
        for (String name : interfaces) {
            check(name);
        }
        if (loader == null) {
            return super.resolveProxyClass(interfaces);
        }
        Class<?>[] classes = new Class<?>[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            classes[i] = Class.forName(interfaces[i], false, loader);
        }
        try {
            return Proxy.getProxyClass(loader, classes);
        } catch (IllegalArgumentException e) {
            // Proxy.getProxyClass reports interfaces it cannot combine in this loader as
            // IllegalArgumentException; rethrowing it as ClassNotFoundException keeps the
            // overridden method's checked exceptions.
            throw new ClassNotFoundException(e.getMessage(), e);
        }
    }

    private static void check(String className) throws InvalidClassException {
        try {
            SerializerChecker.allow(className);
        } catch (IOException e) {
            // The refused name goes into the exception, and initCause keeps the checker's reason.
            InvalidClassException ice = new InvalidClassException(className, e.getMessage());
            ice.initCause(e);
            throw ice;
        }
    }
}
