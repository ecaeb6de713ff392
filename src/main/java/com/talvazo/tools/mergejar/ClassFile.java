/*
 * Collects the annotation type descriptors found on a class file's class, fields and methods, then
 * answers whether any of a given set is present. scanClassFile buffers the whole channel and has
 * ASM walk it with a visitor that adds every descriptor to one shared set; containsAnnotation only
 * reads that set, so it must be called after scanning.
 */
package com.talvazo.tools.mergejar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The annotations of a class file: those of the class, its fields and its methods, as type
 * descriptors such as "Ljavax/persistence/PersistenceContext;".
 */
public class ClassFile
{
    /**
     * This set is never cleared, so a second scan with the same instance adds to what the first
     * left, and lookups compare exact descriptor strings.
     */
    private final Set<String> annotations = new HashSet<String>();

    public ClassFile()
    {
    }

    /**
     * Reads the class file from the channel; size is its length, or -1 when unknown.
     */
    public void scanClassFile(ReadableByteChannel channel, long size) throws IOException
    {
        // A known size only presizes the buffer; the loop reads to end of stream either way.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(size > 0 ? (int) size : 4096);
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        // read returns -1 only at end of stream; a read of 0 bytes writes nothing, and clear
        // resets the position so each pass copies just the bytes read since.
        while (channel.read(buffer) >= 0)
        {
            bytes.write(buffer.array(), 0, buffer.position());
            buffer.clear();
        }

        // Bytecode, debug data and frames are skipped to save work; annotations live in other
        // attributes, and the visible flag is ignored, so both retentions are kept.
        new ClassReader(bytes.toByteArray()).accept(new ClassVisitor(Opcodes.ASM9)
        {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible)
            {
                annotations.add(descriptor);
                // Returning null skips the annotation's element values, since only its descriptor
                // is kept.
                return null;
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value)
            {
                return new FieldVisitor(Opcodes.ASM9)
                {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible)
                    {
                        annotations.add(annotation);
                        return null;
                    }
                };
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
            {
                return new MethodVisitor(Opcodes.ASM9)
                {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible)
                    {
                        annotations.add(annotation);
                        return null;
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /**
     * Whether the class, a field or a method carries one of the annotations.
     */
    public boolean containsAnnotation(Set<String> descriptors)
    {
        // An empty set yields false.
        for (String descriptor : descriptors)
        {
            if (annotations.contains(descriptor))
                return true;
        }
        return false;
    }
}
