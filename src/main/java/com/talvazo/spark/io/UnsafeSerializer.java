package com.talvazo.spark.io;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Field layout of the custom-Map extension, shared by {@link MapSerializer} (writer) and
 * {@link MapDeserializer} (reader).
 */
public class UnsafeSerializer {

    /**
     * getDeclaredFields has no fixed order, so names are sorted to keep the writer's and the
     * reader's field order the same.
     */
    private static final Comparator<Field> BY_NAME = Comparator.comparing(Field::getName);

    private UnsafeSerializer() {
    }

    /**
     * Returns the non-static, non-transient fields of cl and its superclasses, stopping at the
     * first java.* class (whose fields, e.g. HashMap's table state, are carried by the entries).
     * The order is fixed: the class itself first, then each superclass, each sorted by name.
     * The fields are made accessible.
     */
    public static Field[] introspectClassFields(Class<?> cl) {
        List<Field> fields = new ArrayList<Field>();

        // For example, with A extends B extends HashMap, the sorted fields of A come first, then
        // those of B, and HashMap is not visited.
        for (; cl != null && !cl.getName().startsWith("java."); cl = cl.getSuperclass()) {
            Field[] declared = cl.getDeclaredFields();
            Arrays.sort(declared, BY_NAME);

            for (Field field : declared) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }
                // Needed so private fields can be read by the writer and set by the reader.
                field.setAccessible(true);
                fields.add(field);
            }
        }

        return fields.toArray(new Field[fields.size()]);
    }
}
