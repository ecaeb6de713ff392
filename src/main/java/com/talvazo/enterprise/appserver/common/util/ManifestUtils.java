/*
 * Reads a module's manifest Class-Path and turns its whitespace-separated entries into URLs
 * relative to the directory that holds the module. For a directory module the manifest is read
 * from its META-INF/MANIFEST.MF file; any other existing file is opened as a jar. A manifest that
 * cannot be read and a malformed entry are each logged as a warning instead of thrown.
 */
package com.talvazo.enterprise.appserver.common.util;

import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ManifestUtils {

    private static final Logger logger = Logger.getLogger(LogCategory.DEPLOYMENT.createChild("manifest").getName());

    private ManifestUtils() {
    }

    /**
     * The Class-Path entries of a jar's (or a directory's META-INF/) manifest, resolved against
     * the directory that holds the module; a new, modifiable list, empty when there are none.
     */
    public static List<URL> getManifestClassPathUrls(File module) {
        List<URL> urls = new ArrayList<URL>();
        // Stays null when the module does not exist, has no manifest or cannot be read; the method
        // then returns the empty list.
        Manifest manifest = null;
        try {
            if (module.isDirectory()) {
                File file = new File(module, JarFile.MANIFEST_NAME);
                if (file.isFile()) {
                    try (InputStream in = Files.newInputStream(file.toPath())) {
                        manifest = new Manifest(in);
                    }
                }
            } else if (module.isFile()) {
                try (JarFile jar = new JarFile(module)) {
                    manifest = jar.getManifest();
                }
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Cannot read the manifest of " + module, e);
        }
        String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
        if (classPath == null) {
            return urls;
        }
        // Entries resolve against the module's parent directory, e.g. lib/app.jar with Class-Path
        // "util.jar ../x.jar" gives lib/util.jar and x.jar beside lib.
        File base = module.getAbsoluteFile().getParentFile();
        // Trimming first keeps leading whitespace from producing an empty first token, and
        // splitting on runs of whitespace also covers values wrapped over several lines.
        for (String entry : classPath.trim().split("\\s+")) {
            // Reached when Class-Path is blank, since splitting "" yields one empty string.
            if (entry.isEmpty()) {
                continue;
            }
            try {
                urls.add(new URL(base.toURI().toURL(), entry));
            } catch (MalformedURLException e) {
                logger.log(Level.WARNING, "Bad Class-Path entry " + entry + " in " + module, e);
            }
        }
        return urls;
    }
}
