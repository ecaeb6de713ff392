package com.talvazo.enterprise.ejb.appclient;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of the client jar; one per JVM.
 */
public class AccClassLoader extends URLClassLoader {

    /**
     * Guarded by the class lock, as both accessors are synchronized.
     */
    private static AccClassLoader instance;

    private AccClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /** The loader made by newInstance, or null. */
    public static synchronized AccClassLoader instance() {
        return instance;
    }

    /**
     * Makes the loader of the client jar, which becomes the one instance() returns.
     *
     * @param shouldTransform true when started by a java agent; unused, as no transformer is registered
     */
    public static synchronized AccClassLoader newInstance(ClassLoader parent, boolean shouldTransform, URL clientJar) {
        // Each call replaces what instance() returns; a loader made earlier stays with whoever
        // already holds it.
        instance = new AccClassLoader(new URL[] {clientJar}, parent);
        return instance;
    }
}
