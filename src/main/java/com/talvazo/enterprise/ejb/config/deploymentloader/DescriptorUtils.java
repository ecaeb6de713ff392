/*
 * Collects the files sitting directly in a module's META-INF, keyed by bare file name, whether the
 * module is an unpacked directory or a jar. Directory files get file: URLs and jar entries get
 * jar: URLs pointing inside the archive, so callers can open either kind the same way.
 */
package com.talvazo.enterprise.ejb.config.deploymentloader;

import com.talvazo.enterprise.ejb.util.URLs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class DescriptorUtils {

    private DescriptorUtils() {
    }

    /**
     * The files directly under META-INF of a module jar or directory, by file name
     * (e.g. "ejb-jar.xml"); empty when there are none.
     */
    public static Map<String, URL> getDescriptors(URL moduleUrl) {
        Map<String, URL> descriptors = new HashMap<String, URL>();
        File module = new File(URLs.toFilePath(moduleUrl));
        try {
            if (module.isDirectory()) {
                // listFiles returns null when META-INF is missing or unreadable, which leaves the
                // map empty; subdirectories are skipped.
                File[] files = new File(module, "META-INF").listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            descriptors.put(file.getName(), file.toURI().toURL());
                        }
                    }
                }
            } else if (module.isFile()) {
                try (JarFile jar = new JarFile(module)) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                        String name = entries.nextElement().getName();
                        // Keeps entries one level below META-INF: "META-INF/ejb-jar.xml" has no
                        // '/' after index 9 and becomes key "ejb-jar.xml", while
                        // "META-INF/maven/pom.xml" and the bare "META-INF/" entry are skipped.
                        if (name.startsWith("META-INF/") && name.indexOf('/', 9) < 0 && name.length() > 9) {
                            descriptors.put(name.substring(9), new URL("jar:" + module.toURI().toURL() + "!/" + name));
                        }
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            // A jar that cannot be read is logged, and the entries read before the failure are
            // still returned.
            LoggerUtils.getLogger().warn("Cannot read the descriptors of " + module, e);
        }
        return descriptors;
    }
}
