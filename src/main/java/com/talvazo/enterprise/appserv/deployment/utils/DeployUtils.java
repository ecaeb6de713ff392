package com.talvazo.enterprise.appserv.deployment.utils;

import com.talvazo.enterprise.appserv.deployment.common.DeploymentParameters;
import com.talvazo.enterprise.appserv.deployment.common.ModuleType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Checks made before an application is deployed.
 */
public final class DeployUtils {

    /**
     * These are the annotations' descriptors as they appear in the constant pool of an annotated
     * class.
     */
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
        // Only an application unpacked from an archive file to a known location is checked.
        if (deployParams.isDirectoryDeployed() || archive == null || !archive.isFile() || location == null) {
            return;
        }
        // Only times are compared: the copy is kept while the archive's time is not after the
        // copy's.
        if (location.exists() && archive.lastModified() <= location.lastModified()) {
            return;
        }
        // The old copy is removed first so that entries gone from the archive do not survive.
        FileUtils.deleteQuietly(location);
        // Any value of notMergeLibraryApp, even "false", turns merging off.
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
        // A directory without ejb-jar.xml falls through to the class scan.
        if (module.isDirectory()) {
            if (new File(module, "META-INF/ejb-jar.xml").isFile()) {
                return true;
            }
        } else {
            try (JarFile jar = new JarFile(module)) {
                if (jar.getEntry("META-INF/ejb-jar.xml") != null) {
                    return true;
                }
            }
        }
        // Reads the module a second time, one class at a time.
        return !findBeanClasses(module).isEmpty();
    }

    /**
     * The names of the classes of a jar or directory whose bytes name a bean annotation
     * (@Stateless, @Stateful or @Singleton); none when it does not exist.
     */
    public static List<String> findBeanClasses(File module) throws IOException {
        List<String> names = new ArrayList<String>();
        if (module.isDirectory()) {
            Path base = module.toPath();
            try (Stream<Path> paths = Files.walk(base)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    String relative = base.relativize(path).toString().replace(File.separatorChar, '/');
                    if (relative.endsWith(".class") && isBeanClass(Files.readAllBytes(path))) {
                        names.add(className(relative));
                    }
                }
            }
        } else if (module.isFile()) {
            try (JarFile jar = new JarFile(module)) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                    JarEntry entry = entries.nextElement();
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            if (isBeanClass(in.readAllBytes())) {
                                names.add(className(entry.getName()));
                            }
                        }
                    }
                }
            }
        }
        return names;
    }

    private static String className(String path) {
        // Turns "com/shop/Cart.class" into "com.shop.Cart"; the path must end with ".class".
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static boolean isBeanClass(byte[] bytes) {
        // ISO-8859-1 maps each byte to one char, so a match in the text is a match in the bytes.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        for (String annotation : BEAN_ANNOTATIONS) {
            // Matches anywhere in the bytes, not only in the class's own annotations.
            if (text.contains(annotation)) {
                return true;
            }
        }
        return false;
    }
}
