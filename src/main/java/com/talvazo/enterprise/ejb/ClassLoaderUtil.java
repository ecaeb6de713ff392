package com.talvazo.enterprise.ejb;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.talvazo.enterprise.ejb.util.LogCategory;

/**
 * Class loaders of deployed modules.
 */
public final class ClassLoaderUtil {

    private static final Logger logger = Logger.getLogger(LogCategory.DEPLOYMENT.getName());

    private ClassLoaderUtil() {
    }

    /**
     * A class loader over the module's class path, parent first, named after the application.
     */
    public static ClassLoader createDeploymentClassLoader(String appId, URL[] classpath, ClassLoader parent) {
        // The name appears in the loader's toString and in stack traces. Delegation to the parent
        // comes first.
        return new URLClassLoader(appId, classpath, parent);
    }

    /**
     * Closes a loader made by {@link #createDeploymentClassLoader}, releasing its jar files.
     */
    public static void destroyClassLoader(ClassLoader classLoader) {
        // Other loaders are left alone. A failed close is only logged, so the caller goes on, and
        // the jar files may stay open.
        if (classLoader instanceof URLClassLoader) {
            try {
                ((URLClassLoader) classLoader).close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Failed to close class loader " + classLoader, e);
            }
        }
    }
}
