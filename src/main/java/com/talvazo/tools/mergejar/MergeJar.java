/*
 * Builds one jar out of many: main takes settings from a properties file or the client defaults,
 * and merge writes the configured manifest, then the patch jars' entries, the regular jars'
 * entries and finally the joined merge entries. copyJar decides each entry through three fields
 * shared by all jars of a run: written, patched and merged. They are never reset, so one instance
 * serves one merge.
 */
package com.talvazo.tools.mergejar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Merges the jars under a base directory into one jar by the rules of a {@link MergeConfig}.
 * The entries of the patch jars replace those of the same name; otherwise the first copy of an
 * entry wins, except for the merge entries, whose copies are joined.
 * <p>
 * Usage: {@code MergeJar [file.properties]}; without a file the settings come from
 * {@link MergeConfigFactory#getClientMergeConfig()}.
 */
public class MergeJar
{
    private static final Logger _logger = Logger.getLogger(MergeJar.class.getName());

    private static final String JAR_SUFFIX = ".jar";

    private final MergeConfig config;

    // entry name -> the jar whose copy was written
    private final Map<String, File> written = new HashMap<String, File>();

    /**
     * Names first written from a patch jar; a regular jar's later copy of one is dropped without a
     * warning.
     */
    private final Set<String> patched = new HashSet<String>();

    /**
     * Insertion order writes merged entries in the order their names were first met; each buffer
     * holds every copy appended in jar order.
     */
    private final Map<String, ByteArrayOutputStream> merged = new LinkedHashMap<String, ByteArrayOutputStream>();

    public MergeJar(MergeConfig config)
    {
        this.config = config;
    }

    public static void main(String[] args) throws Exception
    {
        MergeConfig config;
        if (args.length > 0)
        {
            Properties props = new Properties();
            // A directory argument means the client.properties inside it.
            try (InputStream in = MergeJarUtils.readProperties(new File(args[0])))
            {
                props.load(in);
            }
            config = MergeConfigFactory.getMergeConfig(props);
        }
        else
        {
            config = MergeConfigFactory.getClientMergeConfig();
        }
        new MergeJar(config).merge();
    }

    public void merge() throws IOException
    {
        if (!config.getBaseDir().isDirectory())
            throw new FileNotFoundException("Base directory " + config.getBaseDir() + " does not exist.");

        List<File> patchJars = Collections.emptyList();
        if (config.isMergePatchJar())
            patchJars = findJars(config.getPatchBaseDir(), config.getPatchIncludeJars(), config.getPatchExcludeJars());
        List<File> jars = findJars(config.getBaseDir(), config.getIncludeJars(), config.getExcludeJars());

        Manifest manifest;
        try (InputStream in = config.getManifest().openStream())
        {
            // JarOutputStream writes this manifest as its first entry, which is why copyJar drops
            // each input manifest.
            manifest = new Manifest(in);
        }

        File target = config.getTargetJar();
        if (target.getParentFile() != null)
            target.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(target), manifest))
        {
            // Patch jars go first so their entries claim names in written before any regular jar
            // offers them.
            for (File jar : patchJars)
                copyJar(jar, out, true);
            for (File jar : jars)
                copyJar(jar, out, false);
            // Merge entries come last, once every jar has added its copy; they never enter
            // written, and no time stamp is copied to them.
            for (Map.Entry<String, ByteArrayOutputStream> entry : merged.entrySet())
            {
                out.putNextEntry(new JarEntry(entry.getKey()));
                entry.getValue().writeTo(out);
                out.closeEntry();
            }
        }
        _logger.info("Merged " + jars.size() + " jars and " + patchJars.size() + " patch jars into " + target);
    }

    private void copyJar(File jar, JarOutputStream out, boolean patch) throws IOException
    {
        _logger.fine("Merging " + jar);
        try (JarFile jarFile = new JarFile(jar))
        {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements())
            {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (JarFile.MANIFEST_NAME.equalsIgnoreCase(name) || !accept(jarFile, entry))
                    continue;

                // Copies are joined byte for byte with nothing between: "a" without a final
                // newline followed by "b\n" gives "ab\n".
                if (!entry.isDirectory() && MergeJarUtils.matchEntry(config.getMergeEntries(), name))
                {
                    ByteArrayOutputStream content = merged.get(name);
                    if (content == null)
                        merged.put(name, content = new ByteArrayOutputStream());
                    copy(jarFile, entry, content);
                    continue;
                }

                File first = written.get(name);
                if (first != null)
                {
                    // A regular copy of a patched name is expected and stays silent; other file
                    // duplicates warn unless their name matches the no-alarm patterns.
                    boolean replacedByPatch = !patch && patched.contains(name);
                    if (!entry.isDirectory() && !replacedByPatch && config.isAlarmDuplicateEntry()
                                    && !MergeJarUtils.matchEntry(config.getNoAlarmDuplicateEntries(), name))
                        _logger.warning("Duplicate entry " + name + " in " + jar + ", the one of " + first + " is kept");
                    continue;
                }

                written.put(name, jar);
                if (patch)
                    patched.add(name);
                // A fresh entry carries only name and time; size and compression are recomputed on
                // output.
                JarEntry copy = new JarEntry(name);
                copy.setTime(entry.getTime());
                out.putNextEntry(copy);
                copy(jarFile, entry, out);
                out.closeEntry();
            }
        }
    }

    private boolean accept(JarFile jarFile, JarEntry entry) throws IOException
    {
        String name = entry.getName();
        // matchEntry is false for null patterns, so without include patterns every entry is
        // refused, while absent exclude patterns refuse none.
        if (!MergeJarUtils.matchEntry(config.getIncludeEntries(), name) || MergeJarUtils.matchEntry(config.getExcludeEntries(), name))
            return false;

        if (config.getJarEntryFilters() != null)
        {
            for (JarEntryFilter filter : config.getJarEntryFilters())
            {
                if (!filter.accept(jarFile, entry))
                    return false;
            }
        }
        return true;
    }

    private static void copy(JarFile jarFile, JarEntry entry, OutputStream out) throws IOException
    {
        try (InputStream in = jarFile.getInputStream(entry))
        {
            in.transferTo(out);
        }
    }

    /**
     * The jars under the directory that the include patterns select and the exclude patterns do not,
     * in the order of their paths; the patch directory and the target jar are left out.
     */
    private List<File> findJars(File dir, Set<String> includes, Set<String> excludes) throws IOException
    {
        List<File> jars = new ArrayList<File>();
        if (!dir.isDirectory())
            return jars;

        Path root = dir.toPath();
        // Absolute, normalized paths let the checks below compare locations written in different
        // forms.
        Path patchDir = config.getPatchBaseDir().toPath().toAbsolutePath().normalize();
        Path target = config.getTargetJar().toPath().toAbsolutePath().normalize();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root))
        {
            // Sorting makes the jar order, and so which duplicate wins, the same on every run.
            paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path path : paths)
        {
            Path absolute = path.toAbsolutePath().normalize();
            // Forward slashes let one set of patterns match on every OS, e.g. "lib/x.jar".
            String relative = root.relativize(path).toString().replace(File.separatorChar, '/');
            // With base /app and patch /app/patch, /app/patch/p.jar is skipped when walking /app
            // but kept when walking /app/patch, whose root lies inside it; the target jar is
            // skipped so earlier output is not merged into itself.
            if (!relative.toLowerCase().endsWith(JAR_SUFFIX) || absolute.equals(target)
                            || (!root.toAbsolutePath().normalize().startsWith(patchDir) && absolute.startsWith(patchDir)))
                continue;
            // Null includes select nothing.
            if (MergeJarUtils.matchFile(includes, relative) && !MergeJarUtils.matchFile(excludes, relative))
                jars.add(path.toFile());
        }
        return jars;
    }
}
