package com.talvazo.enterprise.ejb.core.ivm;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

/**
 * Reads objects whose classes (and proxy interfaces) are loaded through the thread's context class
 * loader, such as beans of an application read back from a session store.
 */
public class EjbObjectInputStream extends ObjectInputStream {

    public EjbObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
            // false loads the class without running its static initialisers; they run on first
            // use.
            return Class.forName(desc.getName(), false, getClassloader());
        } catch (ClassNotFoundException e) {
            // primitive types are known only to the default lookup
            return super.resolveClass(desc);
        }
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        ClassLoader loader = getClassloader();
        Class<?>[] classes = new Class<?>[interfaces.length];
        for (int i = 0; i < interfaces.length; i++) {
            // Every interface comes from the same loader. Proxy.getProxyClass rejects interfaces
            // that loader cannot see, and that rejection is reported below as
            // ClassNotFoundException.
            classes[i] = Class.forName(interfaces[i], false, loader);
        }
        try {
            return Proxy.getProxyClass(loader, classes);
        } catch (IllegalArgumentException e) {
            throw new ClassNotFoundException(e.getMessage(), e);
        }
    }

    private static ClassLoader getClassloader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // A thread may have no context loader; then this class's own loader is used.
        return loader != null ? loader : EjbObjectInputStream.class.getClassLoader();
    }
}
