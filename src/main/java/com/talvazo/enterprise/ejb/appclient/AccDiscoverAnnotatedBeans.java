/*
 * Fills the module's annotated-class list, which later handlers read, with the main class, the
 * callback handler and every loadable class of the jar or directory that carries @ManagedBean or a
 * data-source definition. Class names come from the archive entries. Classes are loaded through
 * the module's loader without running their initializers, and a class that cannot be loaded is
 * skipped rather than failing the module.
 */
package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.config.ClientModule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.annotation.ManagedBean;
import javax.annotation.sql.DataSourceDefinition;
import javax.annotation.sql.DataSourceDefinitions;

/**
 * Finds the classes of the client whose annotations matter: the main class, the callback handler
 * and the classes with @ManagedBean or data-source definitions.
 */
public class AccDiscoverAnnotatedBeans implements ClientModuleHandler {

    public void handler(ClientModule clientModule) throws BESException {
        ClassLoader loader = clientModule.getClassLoader();
        List<Class<?>> found = clientModule.getAnnotatedClasses();
        // The main class and the callback handler go in first and are kept even without those
        // annotations. A null name or an unloadable class adds nothing.
        add(found, load(loader, clientModule.getMainClass()));
        add(found, load(loader, clientModule.getApplicationClient().getCallbackHandler()));
        for (String className : classNames(new File(clientModule.getJarLocation()))) {
            Class<?> type = load(loader, className);
            if (type != null && (type.isAnnotationPresent(ManagedBean.class)
                    || type.isAnnotationPresent(DataSourceDefinition.class)
                    || type.isAnnotationPresent(DataSourceDefinitions.class))) {
                add(found, type);
            }
        }
    }

    private static void add(List<Class<?>> found, Class<?> type) {
        // The contains check keeps each class once, whichever route found it first.
        if (type != null && !found.contains(type)) {
            found.add(type);
        }
    }

    /** The class, not initialized, or null when it cannot be loaded. */
    private static Class<?> load(ClassLoader loader, String className) {
        try {
            // Passing false leaves static initializers unrun, so the scan runs none of the
            // client's static initialization code.
            return className == null ? null : Class.forName(className, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private static List<String> classNames(File module) throws BESException {
        List<String> entries = new ArrayList<String>();
        try {
            if (module.isDirectory()) {
                try (Stream<Path> files = Files.walk(module.toPath())) {
                    // Paths are made relative to the root and use '/', so a directory and a jar
                    // give entry names in the same form.
                    files.forEach(f -> entries.add(module.toPath().relativize(f).toString().replace(File.separatorChar, '/')));
                }
            } else {
                try (JarFile jar = new JarFile(module)) {
                    for (Enumeration<?> e = jar.entries(); e.hasMoreElements();) {
                        entries.add(e.nextElement().toString());
                    }
                }
            }
        } catch (IOException e) {
            throw new BESException("Cannot read the classes of " + module, e);
        }
        List<String> names = new ArrayList<String>();
        for (String entry : entries) {
            // Keeps class files but skips package-info and module-info. For example,
            // "com/acme/Cart.class" loses its 6-character ".class" suffix and becomes
            // "com.acme.Cart".
            if (entry.endsWith(".class") && !entry.endsWith("-info.class")) {
                names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
            }
        }
        return names;
    }
}
