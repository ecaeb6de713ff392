package com.talvazo.enterprise.ejb.appclient.agent;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A system class loader for agent launches ({@code -Djava.system.class.loader=} this class); it
 * delegates to the JVM's application loader.
 */
public class AccAgentClassLoader extends URLClassLoader {

    /**
     * The JVM builds a system class loader through a public constructor that takes the parent, so
     * this signature is required.
     */
    public AccAgentClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    /** Whether the loader is an AccAgentClassLoader (by class name, whatever loaded that class). */
    public static boolean isAgentLoader(ClassLoader loader) {
        // Compared by name because this class may be loaded by more than one loader, and an
        // instanceof test would then fail.
        return loader != null && AccAgentClassLoader.class.getName().equals(loader.getClass().getName());
    }
}
