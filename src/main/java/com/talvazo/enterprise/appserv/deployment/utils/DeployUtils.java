package com.talvazo.enterprise.appserv.deployment.utils;

import com.talvazo.enterprise.appserv.deployment.common.DeploymentParameters;
import com.talvazo.enterprise.appserv.deployment.common.ModuleType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Checks made before an application is deployed.
 */
public final class DeployUtils {

    private static final String[] BEAN_ANNOTATIONS = {"Ljavax/ejb/Stateless;", "Ljavax/ejb/Stateful;", "Ljavax/ejb/Singleton;"};

    private DeployUtils() {
    }

    /**
     * For an application deployed from an archive: when its unpacked copy is missing, or the
     * archive was modified after the copy was made, unpacks the archive again (a library merged
     * unless it has the property notMergeLibraryApp).
     */
    public static void checkModifyFile(DeploymentParameters deployParams) throws IOException {
        File archive = deployParams.getJarLocation();
        File location = deployParams.getLocation();
        if (deployParams.isDirectoryDeployed() || archive == null || !archive.isFile() || location == null) {
            return;
        }
        if (location.exists() && archive.lastModified() <= location.lastModified()) {
            return;
        }
        FileUtils.deleteQuietly(location);
        if (ModuleType.LIBRARY.equals(deployParams.getModuleType())
                && deployParams.getProperty("notMergeLibraryApp") == null) {
            JarUtils.extractCarFile(location, archive);
        } else {
            JarUtils.unjar(archive, location);
        }
    }

    /**
     * Whether the jar or directory declares enterprise beans: it has META-INF/ejb-jar.xml or a
     * class annotated @Stateless, @Stateful or @Singleton.
     *
     * @throws IOException if it cannot be read, e.g. a file that is not a jar
     */
    public static boolean containsEnterpriseBeans(File module) throws IOException {
        if (module.isDirectory()) {
            if (new File(module, "META-INF/ejb-jar.xml").isFile()) {
                return true;
            }
            try (Stream<Path> paths = Files.walk(module.toPath())) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    if (path.toString().endsWith(".class") && isBeanClass(Files.readAllBytes(path))) {
                        return true;
                    }
                }
            }
            return false;
        }
        try (JarFile jar = new JarFile(module)) {
            if (jar.getEntry("META-INF/ejb-jar.xml") != null) {
                return true;
            }
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".class")) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        if (isBeanClass(in.readAllBytes())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean isBeanClass(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        for (String annotation : BEAN_ANNOTATIONS) {
            if (text.contains(annotation)) {
                return true;
            }
        }
        return false;
    }
}
