package com.talvazo.enterprise.appserv.deployment.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks archives. A "car" (class archive) is a library archive whose nested jars are merged
 * into it: extracting one gives a single directory of classes and resources.
 */
public final class JarUtils {

    private JarUtils() {
    }

    /**
     * Unpacks the archive into dest, which is created. Entries that would land outside dest are
     * refused. A file that is not an archive gives an empty directory.
     */
    public static void unjar(File jar, File dest) throws IOException {
        Files.createDirectories(dest.toPath());
        // The separator is appended so an entry resolving to /dest-other is not taken as inside
        // /dest.
        String destPath = dest.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar.toPath())))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(dest, entry.getName());
                // The canonical path resolves ".." and links, so an entry such as "../x" is caught
                // here.
                if (!target.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Entry " + entry.getName() + " of " + jar + " is outside the archive");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target.toPath());
                } else {
                    // Parent directories are made here too, since an archive need not list its
                    // directory entries.
                    Files.createDirectories(target.getParentFile().toPath());
                    // An entry repeated in the archive overwrites the earlier one.
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Unpacks the library archive into dest and merges the archives nested in it.
     */
    public static void extractCarFile(File dest, File archive) throws IOException {
        unjar(archive, dest);
        extractCarFileInDirectory(dest);
    }

    /**
     * Merges the jars found under dir (at any depth) into dir: their entries are unpacked at its
     * top, where a file already present is kept (the first wins), and the jars are deleted.
     * Nested manifests are dropped.
     */
    public static void extractCarFileInDirectory(File dir) throws IOException {
        List<File> jars = new ArrayList<File>();
        // All jars are found before any is unpacked, so jars inside merged jars are copied as
        // plain files and not merged.
        findJars(dir, jars);
        String dirPath = dir.getCanonicalPath() + File.separator;
        for (File jar : jars) {
            try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar.toPath())))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    File target = new File(dir, entry.getName());
                    // Unlike unjar, these are skipped rather than refused: directory entries (made
                    // as parents), the nested manifest, files already present, and entries outside
                    // dir.
                    if (entry.isDirectory() || "META-INF/MANIFEST.MF".equalsIgnoreCase(entry.getName())
                            || target.exists() || !target.getCanonicalPath().startsWith(dirPath)) {
                        continue;
                    }
                    Files.createDirectories(target.getParentFile().toPath());
                    // No replace option is needed, because an existing target was skipped above.
                    Files.copy(in, target.toPath());
                }
            }
            // A jar is deleted only after its entries are copied; an exception leaves it and the
            // later jars in place.
            Files.delete(jar.toPath());
        }
    }

    private static void findJars(File dir, List<File> jars) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                findJars(file, jars);
            } else if (file.getName().toLowerCase().endsWith(".jar") || file.getName().toLowerCase().endsWith(".car")) {
                jars.add(file);
            }
        }
    }
}
