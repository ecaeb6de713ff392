/*
 * Turns Java source strings into deployable test modules. compile writes each source to the path
 * its package and type name require and runs the system compiler into a fresh classes folder.
 * entries reads a folder tree into an ordered map from entry name to bytes, and archive or
 * directory writes such a map out as a zip or as plain files. classPath builds the -cp argument
 * from the code locations of given classes. Callers chain them as archive(file, entries(prefix,
 * compile(...))).
 */
package com.talvazo.enterprise.appserv.deployment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Builds the small modules of the deployment tests: compiles sources with javax.tools and writes
 * archives.
 */
final class Archives {

    /**
     * Captures the optional package name and the first class or interface name after it; (?s) lets
     * .*? cross lines. For "package echo; public interface Echo {" the groups are echo and Echo.
     */
    private static final Pattern NAME = Pattern.compile("(?s)(?:package\\s+([\\w.]+);)?.*?(?:class|interface)\\s+(\\w+)");

    private Archives() {
    }

    /** The class path of the code sources of these classes, plus the paths given. */
    static String classPath(List<Path> paths, Class<?>... classes) throws Exception {
        List<String> entries = new ArrayList<String>();
        for (Class<?> type : classes) {
            // The code source location, a jar or a classes folder, turned into a file path through
            // its URI.
            entries.add(new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        }
        for (Path path : paths) {
            entries.add(path.toString());
        }
        // Joined with the platform's path separator, as -cp expects.
        return String.join(File.pathSeparator, entries);
    }

    /** Compiles the sources (each one top-level type) into a new directory under dir. */
    static Path compile(Path dir, String classPath, String... sources) throws IOException {
        // Temporary names make each call's source and output folders unique under dir.
        Path src = Files.createTempDirectory(dir, "src");
        Path out = Files.createTempDirectory(dir, "classes");
        // -proc:none turns off annotation processing.
        List<String> args = new ArrayList<String>(List.of("-d", out.toString(), "-cp", classPath, "-proc:none"));
        for (String source : sources) {
            Matcher m = NAME.matcher(source);
            if (!m.find()) {
                throw new IllegalArgumentException(source);
            }
            // A public top-level type must sit in a file named after it: shop.util and Tax give
            // shop/util/Tax.java, and a source without a package goes at the root.
            Path file = src.resolve((m.group(1) == null ? "" : m.group(1).replace('.', '/') + "/") + m.group(2) + ".java");
            Files.createDirectories(file.getParent());
            Files.write(file, source.getBytes(StandardCharsets.UTF_8));
            args.add(file.toString());
        }
        // Null streams mean the compiler uses System.in, out and err; a non-zero status means it
        // reported errors.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compilation failed");
        }
        return out;
    }

    /** The files under dir as archive entries under prefix. */
    static Map<String, byte[]> entries(String prefix, Path dir) throws IOException {
        // A LinkedHashMap keeps the walk order, and archive writes entries in that order.
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    // Zip entry names use '/', so separators are replaced. For example, the prefix
                    // "WEB-INF/classes/" with web/S.class gives "WEB-INF/classes/web/S.class".
                    entries.put(prefix + dir.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
                }
            }
        }
        return entries;
    }

    /** Writes the entries (and their directories) as a zip archive; a String value is written as UTF-8 text. */
    static File archive(File file, Map<String, ?> entries) throws IOException {
        // getAbsoluteFile gives a bare name such as "x.jar" a parent that can be created.
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        try (OutputStream raw = Files.newOutputStream(file.toPath()); ZipOutputStream out = new ZipOutputStream(raw)) {
            Set<String> dirs = new HashSet<String>();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                // Adds a folder entry for each '/' in the name, up to and including it, so
                // "lib/shop-util.jar" first gets "lib/". The dirs set writes each folder once,
                // because ZipOutputStream rejects duplicate entry names.
                for (int slash = entry.getKey().indexOf('/'); slash > 0; slash = entry.getKey().indexOf('/', slash + 1)) {
                    if (dirs.add(entry.getKey().substring(0, slash + 1))) {
                        out.putNextEntry(new ZipEntry(entry.getKey().substring(0, slash + 1)));
                    }
                }
                out.putNextEntry(new ZipEntry(entry.getKey()));
                Object value = entry.getValue();
                // Any value that is neither a String nor a byte[] fails the cast.
                out.write(value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value);
            }
        }
        return file;
    }

    /** Writes the entries as files under dir. */
    static File directory(File dir, Map<String, ?> entries) throws IOException {
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            // The entry name is resolved as a relative path, and its parent folders are created
            // first.
            Path file = dir.toPath().resolve(entry.getKey());
            Files.createDirectories(file.getParent());
            Object value = entry.getValue();
            Files.write(file, value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value);
        }
        return dir;
    }
}
