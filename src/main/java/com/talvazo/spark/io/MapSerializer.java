package com.talvazo.spark.io;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.IOExceptionWrapper;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a Map as Hessian does, and for a Map subclass outside java.* that is sent under its own
 * class name also the subclass's fields (in {@link UnsafeSerializer#introspectClassFields} order)
 * before the entries. {@link MapDeserializer} reads that form when its serializeProperty switch
 * is on.
 */
public class MapSerializer extends com.caucho.hessian.io.MapSerializer {

    @Override
    public void writeObject(Object obj, AbstractHessianOutput out)
            throws IOException {
        // A map already written goes out as a back-reference to its first copy, so a map that
        // contains itself ends here; this must come before writeMapBegin.
        if (out.addRef(obj)) {
            return;
        }

        Map<?, ?> map = (Map<?, ?>) obj;
        Class<?> cl = obj.getClass();
        // A null type means an untyped map, and then the class-name test below fails, so no fields
        // are written.
        String type = getTypeName(obj, cl);

        out.writeMapBegin(type);

        // MapDeserializer reads the fields only when it can build this very class
        if (cl.getName().equals(type) && !type.startsWith("java.") && hasDefaultConstructor(cl)) {
            // The fields go before the entries, so the reader has them all before the first key.
            writeFields(obj, cl, out);
        }

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            out.writeObject(entry.getKey());
            out.writeObject(entry.getValue());
        }

        out.writeMapEnd();
    }

    /**
     * The type name Hessian's map writer sends: none for HashMap and non-serializable maps,
     * the nearest java.* class when the Java type is not sent, else the class name.
     */
    private String getTypeName(Object obj, Class<?> cl) {
        if (cl.equals(HashMap.class) || !(obj instanceof Serializable)) {
            return null;
        }
        if (getSendJavaType()) {
            return cl.getName();
        }
        // A HashMap subclass is sent untyped; for example, a class extending TreeMap is sent as
        // "java.util.TreeMap".
        for (; cl != null; cl = cl.getSuperclass()) {
            if (cl.equals(HashMap.class)) {
                return null;
            } else if (cl.getName().startsWith("java.")) {
                return cl.getName();
            }
        }
        return null;
    }

    private static boolean hasDefaultConstructor(Class<?> cl) {
        // Only public constructors are searched, so a class whose no-argument constructor is not
        // public gets no fields written.
        for (Constructor<?> ctor : cl.getConstructors()) {
            if (ctor.getParameterTypes().length == 0) {
                return true;
            }
        }
        return false;
    }

    private static void writeFields(Object obj, Class<?> cl, AbstractHessianOutput out)
            throws IOException {
        for (Field field : UnsafeSerializer.introspectClassFields(cl)) {
            Object value;
            try {
                value = field.get(obj);
            } catch (IllegalAccessException e) {
                // Wrapped because writeObject may only throw IOException.
                throw new IOExceptionWrapper(e);
            }
            // the char reader takes a one-character string
            if (field.getType() == char.class) {
                value = String.valueOf(value);
            }
            out.writeObject(value);
        }
    }
}
