package com.talvazo.enterprise.appserv.deployment.utils;

import com.talvazo.enterprise.appserv.deployment.utils.filefilter.FileFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File helpers of the deployment.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes the file, or the directory with all it holds; failures are ignored.
     */
    public static void deleteQuietly(File file) {
        if (file == null) {
            return;
        }
        // A symbolic link is deleted as a link, and what it points to is left alone.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteQuietly(child);
            }
        }
        // The result is ignored; a child that could not be deleted also keeps its directory in
        // place.
        file.delete();
    }

    /** The entries of the directory; none if it is not a readable directory. */
    public static List<File> listFiles(File dir) {
        File[] files = dir.listFiles();
        // Returns a new modifiable list, even when it is empty.
        return files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
    }

    /**
     * The files and directories under dir, at any depth, that the filter accepts.
     */
    public static List<File> traverseDirectory(File dir, FileFilter filter) throws IOException {
        List<File> found = new ArrayList<File>();
        // Paths start relative to dir: "a.txt", then "sub/b.txt".
        traverse(dir, "", filter, found);
        return found;
    }

    private static void traverse(File dir, String prefix, FileFilter filter, List<File> found) throws IOException {
        File[] files = dir.listFiles();
        // listFiles gives null for a plain file or a missing path, which yield nothing; an
        // existing directory that cannot be listed is an error.
        if (files == null) {
            if (dir.exists() && !dir.isFile()) {
                throw new IOException("Cannot list " + dir);
            }
            return;
        }
        for (File file : files) {
            String relativePath = prefix + file.getName();
            if (filter.accept(file, relativePath)) {
                found.add(file);
            }
            // Directories are offered to the filter too, and are descended whether accepted or
            // not.
            if (file.isDirectory()) {
                traverse(file, relativePath + "/", filter, found);
            }
        }
    }

    /** Whether both name the same file, by canonical path. */
    public static boolean isEqual(File a, File b) {
        if (a == null || b == null) {
            // Two nulls are equal; a single null is not.
            return a == b;
        }
        return canonical(a).equals(canonical(b));
    }

    public static boolean isEqual(File a, String b) {
        return isEqual(a, b == null ? null : new File(b));
    }

    public static boolean isEqual(String a, File b) {
        return isEqual(a == null ? null : new File(a), b);
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // Falls back to the absolute path so that isEqual never throws.
            return file.getAbsolutePath();
        }
    }

    /**
     * @return the path of f under base with '/' separators ("" for base itself), or null when f
     *         is not under base
     */
    public static String getRelativePath(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        if (path.equals(basePath)) {
            return "";
        }
        // The separator is added so that base /a/b does not claim /a/bc; a root like "/" already
        // ends with one.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!path.startsWith(prefix)) {
            return null;
        }
        // For example, base /apps and f /apps/shop/WEB-INF give "shop/WEB-INF".
        return path.substring(prefix.length()).replace(File.separatorChar, '/');
    }

    /** Copies the file, replacing dest and creating its directory. */
    public static void copyFile(File src, File dest) throws IOException {
        // Made absolute first, because a bare name like "x.war" has no parent of its own.
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
