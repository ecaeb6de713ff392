package com.talvazo.spark.io;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.FieldDeserializer2;
import com.caucho.hessian.io.HessianFieldException;
import com.talvazo.spark.util.UnsafeUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Creates the readers of single fields. This base class sets the fields by reflection;
 * {@link FieldDeserializer2FactoryUnsafe} writes them through Unsafe.
 */
public class FieldDeserializer2Factory {

    /**
     * @return the Unsafe-based factory when Unsafe is usable (see UnsafeUtil.supportUnsafe),
     *         else the reflective one
     */
    public static FieldDeserializer2Factory create() {
        // Decided on each call; every call returns a new factory.
        if (UnsafeUtil.supportUnsafe()) {
            return new FieldDeserializer2FactoryUnsafe();
        } else {
            return new FieldDeserializer2Factory();
        }
    }

    /**
     * Creates a reader for a field; static and transient fields get one that drops the value.
     */
    public FieldDeserializer2 create(Field field) {
        // Static and transient fields still read their value, so the stream stays positioned at
        // the next field.
        if (Modifier.isStatic(field.getModifiers())
            || Modifier.isTransient(field.getModifiers())) {
            // One shared instance, since it holds no state.
            return NullFieldDeserializer.instance;
        }

        // Lets private and final instance fields be set.
        field.setAccessible(true);

        return new ReflectFieldDeserializer(field);
    }

    static class NullFieldDeserializer implements FieldDeserializer2 {
        static NullFieldDeserializer instance = new NullFieldDeserializer();

        public void deserialize(AbstractHessianInput in, Object obj)
            throws IOException {
            in.readObject();
        }
    }

    static class ReflectFieldDeserializer implements FieldDeserializer2 {
        private final Field field;

        ReflectFieldDeserializer(Field field) {
            this.field = field;
        }

        public void deserialize(AbstractHessianInput in, Object obj)
            throws IOException {
            // Declared outside the try so that the error message can show the value that was read.
            Object value = null;

            try {
                // The field type is passed as the type expected for the value.
                value = in.readObject(field.getType());

                field.set(obj, value);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new HessianFieldException(field.getDeclaringClass().getName() + "." + field.getName()
                                                + ": " + value + " cannot be assigned to '"
                                                + field.getType().getName() + "'", e);
            }
        }
    }
}
