/*
 * Static file helpers for the module loaders: they turn files into URLs and canonical paths,
 * rethrowing URL and I/O failures as BESException, and gather every jar under a module directory
 * so the list can become a URL class path through filesToUrls.
 */
package com.talvazo.enterprise.ejb.config.deploymentloader;

import com.talvazo.enterprise.ejb.BESException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class LoaderUtils {

    private LoaderUtils() {
    }

    /** The server's class loader: the default parent of module class loaders. */
    public static ClassLoader getBESClassLoader() {
        return LoaderUtils.class.getClassLoader();
    }

    public static URL getFileUrl(File file) throws BESException {
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new BESException("Bad file " + file, e);
        }
    }

    public static String getCanonicalPath(File file) throws BESException {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new BESException("Cannot resolve " + file, e);
        }
    }

    /**
     * The jars under a module directory, at any depth; none for a module file.
     */
    public static List<File> findJarsRecursive(File dir) {
        List<File> jars = new ArrayList<File>();
        // A null argument, a plain file or an unreadable directory yields no listing, so the
        // result is empty rather than an error.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are searched depth first; the ".jar" test in the next branch
                    // ignores case, so "LIB.JAR" counts.
                    jars.addAll(findJarsRecursive(file));
                } else if (file.getName().toLowerCase().endsWith(".jar")) {
                    jars.add(file);
                }
            }
        }
        return jars;
    }

    public static List<URL> filesToUrls(List<File> files) throws BESException {
        List<URL> urls = new ArrayList<URL>();
        // Keeps the input order; the first file that cannot become a URL aborts the whole list
        // with a BESException.
        for (File file : files) {
            urls.add(getFileUrl(file));
        }
        return urls;
    }
}
