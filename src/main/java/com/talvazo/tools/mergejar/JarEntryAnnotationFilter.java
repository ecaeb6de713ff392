package com.talvazo.tools.mergejar;

import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 根据ClassFile Annotation内容过滤文件，
 * 带有指定注解的class文件不合并
 */
public class JarEntryAnnotationFilter implements JarEntryFilter
{
    private static final String CLASS_FILE_SUFFIX = ".class";

    // 类描述符形式的注解，带有这些注解的class不合并
    private static Set<String> annotations = new HashSet<String> ();
    static {
        annotations.add("Ljavax/persistence/PersistenceContext;");
    }

    @Override
    public boolean accept(JarFile jarFile, JarEntry jarEntry) throws IOException
    {
        if (jarFile == null || jarEntry == null)
            return true;

        String entryName = jarEntry.getName();

        if (entryName == null || !entryName.endsWith(CLASS_FILE_SUFFIX))
            return true;

        ClassFile classFile = new ClassFile();
        ReadableByteChannel channel = null;

        try
        {          
            channel = Channels.newChannel(jarFile.getInputStream(jarEntry));
            if (channel != null)
                classFile.scanClassFile(channel, jarEntry.getSize());               
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            if (channel != null)
                channel.close();
        }

        return !classFile.containsAnnotation(annotations);

    }

}
