package com.talvazo.tools.mergejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

public class MergeJarTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mergesSelectedJarsAndEntries() throws Exception
    {
        File base = tmp.newFolder("base");
        jar(new File(base, "a.jar"), "a.txt", "a", "dup.txt", "from a", "logs/x.log", "log",
                        "p/Dao.class", classBytes("p/Dao", true), "p/Plain.class", classBytes("p/Plain", false));
        jar(new File(base, "lib/b.jar"), "b.txt", "b", "dup.txt", "from b");
        jar(new File(base, "C.jar"), "c.txt", "c");
        File target = new File(tmp.getRoot(), "out/merged.jar");

        Properties props = config(base, target);
        props.setProperty(MergeConfig.INCLUDE_JARS_PROPERTY, "*.jar,lib/*.jar");
        props.setProperty(MergeConfig.EXCLUDE_JARS_PROPERTY, "c.jar;ignoreCase=true");
        props.setProperty(MergeConfig.EXCLUDE_ENTRIES_PROPERTY, ".*\\.log");
        runMain(props);

        try (JarFile merged = new JarFile(target))
        {
            assertEquals("a", read(merged, "a.txt"));
            assertEquals("b", read(merged, "b.txt"));
            assertEquals("from a", read(merged, "dup.txt"));
            assertNull(merged.getEntry("c.txt"));
            assertNull(merged.getEntry("logs/x.log"));
            assertNull(merged.getEntry("p/Dao.class"));
            assertNotNull(merged.getEntry("p/Plain.class"));
            assertEquals("1.0", merged.getManifest().getMainAttributes().getValue("Manifest-Version"));
        }
    }

    @Test
    public void patchJarReplacesMergedEntry() throws Exception
    {
        File base = tmp.newFolder("base");
        jar(new File(base, "app.jar"), "x.txt", "old", "y.txt", "kept");
        jar(new File(base, "patch/fix.jar"), "x.txt", "new");
        File target = new File(base, "merged.jar");
        runMain(config(base, target));

        try (JarFile merged = new JarFile(target))
        {
            assertEquals("new", read(merged, "x.txt"));
            assertEquals("kept", read(merged, "y.txt"));
        }
    }

    @Test
    public void configurationWithoutRequiredKeysFails() throws Exception
    {
        Properties props = new Properties();
        props.setProperty(MergeConfig.INCLUDE_JARS_PROPERTY, "*.jar");
        try
        {
            runMain(props);
            fail();
        }
        catch (IllegalArgumentException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("[baseDir, targetJar]"));
        }
    }

    private static Properties config(File base, File target)
    {
        Properties props = new Properties();
        props.setProperty(MergeConfig.BASE_DIR_PROPERTY, base.getPath());
        props.setProperty(MergeConfig.TARGET_JAR_PROPERTY, target.getPath());
        return props;
    }

    private void runMain(Properties props) throws Exception
    {
        File file = tmp.newFile();
        try (OutputStream out = new FileOutputStream(file))
        {
            props.store(out, null);
        }
        MergeJar.main(new String[] { file.getPath() });
    }

    // entries as name, content pairs; a content is a String or a byte[]
    private static void jar(File file, Object... entries) throws IOException
    {
        file.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file)))
        {
            for (int i = 0; i < entries.length; i += 2)
            {
                out.putNextEntry(new JarEntry((String) entries[i]));
                Object content = entries[i + 1];
                out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] classBytes(String name, boolean persistenceContext)
    {
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        FieldVisitor field = writer.visitField(Opcodes.ACC_PRIVATE, "em", "Ljava/lang/Object;", null, null);
        if (persistenceContext)
            field.visitAnnotation("Ljavax/persistence/PersistenceContext;", true).visitEnd();
        field.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    private static String read(JarFile jar, String name) throws IOException
    {
        try (InputStream in = jar.getInputStream(jar.getEntry(name)))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
