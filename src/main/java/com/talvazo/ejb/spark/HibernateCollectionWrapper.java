/*
 * Wraps an object as JDK-serialized bytes so it travels as one opaque byte array; when the wrapper
 * is deserialized, readResolve puts the object rebuilt from those bytes in its place.
 * serializerObject is the only way to make one, since the constructor is private.
 */
package com.talvazo.ejb.spark;

import com.talvazo.enterprise.util.ObjectInputStreamWithLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Carries a Hibernate collection as JDK-serialized bytes (property
 * com.talvazo.ejb.spark.hibernate.useJavaSerialization); readResolve rebuilds the collection on the
 * receiving side.
 */
public class HibernateCollectionWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] collectionBytes;

    private HibernateCollectionWrapper(byte[] collectionBytes) {
        this.collectionBytes = collectionBytes;
    }

    public static HibernateCollectionWrapper serializerObject(Object collection) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bout);
        // Closing the stream in finally flushes its buffered bytes into bout before toByteArray
        // runs; a write failure still propagates as IOException, and no wrapper is made.
        try {
            out.writeObject(collection);
        } finally {
            out.close();
        }
        return new HibernateCollectionWrapper(bout.toByteArray());
    }

    private Object readResolve() throws ObjectStreamException {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStreamWithLoader(new ByteArrayInputStream(collectionBytes),
                    Thread.currentThread().getContextClassLoader());
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Both failure kinds become an InvalidObjectException, which readResolve may throw as
            // an ObjectStreamException; the original exception is kept as the cause.
            InvalidObjectException ex = new InvalidObjectException("Cannot read the hibernate collection: " + e);
            ex.initCause(e);
            throw ex;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
