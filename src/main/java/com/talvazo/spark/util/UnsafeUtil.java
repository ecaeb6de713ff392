/*
 * Gives static, reflective access to the JVM's internal Unsafe class, so its field and allocation
 * calls can be used without naming the class at compile time. loadUnsafeClass resolves the class
 * once, getUnsafeInstance reads and caches its static theUnsafe object, and each private lookup
 * method resolves and caches one public Unsafe method the first time its wrapper runs. A wrapper
 * passes the cached instance, the target object, a field offset as returned by objectFieldOffset,
 * and any value to Method.invoke. All caches are static fields shared by every caller; wrappers
 * rethrow reflective failures as IllegalStateException, except that allocateInstance reports
 * access and invocation failures as InstantiationException.
 */
package com.talvazo.spark.util;

import com.talvazo.spark.io.UnsafeSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 这个工具类通过反射加载 Unsafe 类，并获得调用其方法的 method 实例
 * 可使用-Dcom.talvazo.spark.unsafe=false进行关闭
 */
public class UnsafeUtil {
    /**
     * Used only in supportUnsafe, at FINER level, to record why the Unsafe class could not be
     * used.
     */
    private static final Logger logger = Logger.getLogger(UnsafeSerializer.class.getName());

    /**
     * Raw Class resolved by loadUnsafeClass; it stays null when neither candidate class loads,
     * which makes getUnsafeClass throw on every later call.
     */
    private static Class unsafeClass;
    /**
     * Set in the finally block, so it becomes true after the first load attempt whether that
     * attempt succeeded or threw; loading is therefore never retried. Being volatile, a thread
     * that reads true also sees the unsafeClass and unsafeAvailable values written before it.
     */
    private static volatile boolean initialized = false;
    /**
     * This is true only if a class was found and the com.talvazo.spark.unsafe property is not "false"
     * (any letter case). Only supportUnsafe reads it, so disabling by property does not stop the
     * accessors below from working.
     */
    private static boolean unsafeAvailable = false;

    /**
     * Cached Unsafe singleton; null until getUnsafeInstance first succeeds, after which every
     * wrapper reuses it.
     */
    private static Object unsafeInstance;

    private static Field invalidFieldOffsetField;
    /**
     * Integer.MAX_VALUE here means the INVALID_FIELD_OFFSET value has not been read yet.
     */
    private static int invalidFieldOffsetValue = Integer.MAX_VALUE;

    /**
     * Each Method handle below is null until its matching lookup method resolves it with
     * getMethod, by name and exact parameter types; it then stays cached for the life of the
     * class.
     */
    private static Method allocateInstanceMethod;
    private static Method objectFieldOffsetMethod;

    /**
     * Accessor handles come in get/put pairs per type; each getter takes (Object, long) and each
     * setter adds a third parameter of the matching primitive or Object type.
     */
    private static Method getObjectMethod;
    private static Method putObjectMethod;

    private static Method getBooleanMethod;
    private static Method putBooleanMethod;

    private static Method getByteMethod;
    private static Method putByteMethod;

    private static Method getCharMethod;
    private static Method putCharMethod;

    private static Method getShortMethod;
    private static Method putShortMethod;

    private static Method getIntMethod;
    private static Method putIntMethod;

    private static Method getLongMethod;
    private static Method putLongMethod;

    private static Method getFloatMethod;
    private static Method putFloatMethod;

    private static Method putDoubleMethod;
    private static Method getDoubleMethod;


    /**
     * Resolves the Unsafe class only while initialized is false; once it is true, including after
     * a failed attempt, the call returns at once.
     */
    private static void loadUnsafeClass() {
        if (initialized) {
            //已经初始化则忽略后面的加载请求
            return;
        }
        // sun.misc.Unsafe is tried first; jdk.internal.misc.Unsafe is reached only when the first
        // name throws ClassNotFoundException.
        try {
            //优先加载 sun.misc.Unsafe 类
            unsafeClass = loadSystemClass("sun.misc.Unsafe");
            unsafeAvailable = true;
        } catch (ClassNotFoundException ex) {
            try {
                //回退到 jdk.internal.misc.Unsafe 类
                unsafeClass = loadSystemClass("jdk.internal.misc.Unsafe");
                unsafeAvailable = true;
            } catch (ClassNotFoundException ex2) {
                // The second failure is attached as suppressed to the first, so the thrown
                // IllegalStateException carries the stack traces of both lookups.
                ex.addSuppressed(ex2);
                throw new IllegalStateException("Cannot load sun.misc.Unsafe", ex);
            }
        } finally {
            // The finally block runs on success and on failure, so the property is checked and
            // initialized is set in both cases. For example, with the property set to FALSE and
            // sun.misc.Unsafe present, unsafeClass is stored but supportUnsafe returns false.
            String unsafeProp = System.getProperty("com.talvazo.spark.unsafe");
            if ("false".equalsIgnoreCase(unsafeProp)) {
                unsafeAvailable = false;
            }
            initialized = true;
        }
    }

    /**
     * Shared entry point for every lookup: triggers loading, then returns the stored class. On the
     * first call after both names fail, the IllegalStateException comes from loadUnsafeClass; on
     * later calls loading is skipped and this method throws its own.
     */
    private static Class getUnsafeClass() {
        loadUnsafeClass();
        if (unsafeClass != null) {
            return unsafeClass;
        }
        throw new IllegalStateException("Cannot load sun.misc.Unsafe");
    }

    /**
     * Any Exception from loading is logged and turned into false instead of being thrown. Traced:
     * with neither class present, the first call catches the load failure and returns false; later
     * calls find unsafeAvailable false and return false without calling getUnsafeClass, because &&
     * stops at its first operand.
     */
    public static boolean supportUnsafe() {
        try {
            loadUnsafeClass();
            // getUnsafeClass is reached only when unsafeAvailable is true, and then a class has
            // already been stored, so it returns without throwing.
            return (unsafeAvailable && getUnsafeClass() != null);
        } catch (Exception ex) {
            logger.log(Level.FINER, ex.toString(), ex);
            return false;
        }
    }

    /**
     * Uses the system class loader, which reaches JDK classes through parent delegation; a
     * ClassNotFoundException is left to the caller so it can try the next name.
     */
    private static Class loadSystemClass(String className) throws ClassNotFoundException {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        return loader.loadClass(className);
    }

    /**
     * Reads the static field theUnsafe, so field.get is called with a null receiver. The result is
     * cached only on success; if the read fails nothing is stored and the next call tries again.
     */
    public static Object getUnsafeInstance() {
        if (unsafeInstance != null) {
            return unsafeInstance;
        }
        try {
            Field field = getUnsafeClass().getDeclaredField("theUnsafe");
            // setAccessible lifts the access check for the read below; a runtime exception thrown
            // here, such as one from module access checks, is caught by the generic catch and
            // wrapped like the others.
            field.setAccessible(true);
            unsafeInstance = field.get(null);
            return unsafeInstance;
        } catch (IllegalStateException illEx) {
            throw illEx;
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot get theUnsafe filed!", ex);
        }
    }

    /**
     * Resolves and caches the field INVALID_FIELD_OFFSET with getDeclaredField, so only the loaded
     * class's own fields are searched.
     */
    private static Field getInvalidFieldOffsetField() {
        if (invalidFieldOffsetField == null) {
            try {
                invalidFieldOffsetField = getUnsafeClass().getDeclaredField("INVALID_FIELD_OFFSET");
            } catch (IllegalStateException illEx) {
                throw illEx;
            } catch (Exception ex) {
                throw new IllegalStateException("Cannot get INVALID_FIELD_OFFSET filed!", ex);
            }
        }
        return invalidFieldOffsetField;
    }

    /**
     * The value is read until a read has succeeded; after that the stored int is returned without
     * reading again. The static field is read with getInt(null).
     */
    public static int getINVALID_FIELD_OFFSET_VALUE() {
        if (invalidFieldOffsetValue == Integer.MAX_VALUE) {
            Field field = getInvalidFieldOffsetField();
            try {
                // The Field is not made accessible, so an IllegalAccessException is possible and
                // becomes IllegalStateException; getInt also throws IllegalArgumentException, not
                // caught here, if the field's type does not widen to int.
                invalidFieldOffsetValue = field.getInt(null);
            } catch (IllegalAccessException illEx) {
                throw new IllegalStateException("Cannot get INVALID_FIELD_OFFSET's value!", illEx);
            }
        }
        return invalidFieldOffsetValue;
    }

    /**
     * Looks up the public allocateInstance(Class) method once. Like every lookup below, an
     * IllegalStateException from getUnsafeClass passes through unchanged and any other failure,
     * such as NoSuchMethodException, becomes an IllegalStateException naming the method.
     */
    private static Method lookupAllocateInstance() {
        if (allocateInstanceMethod == null) {
            try {
                // getMethod finds only public methods, including inherited ones, that match the
                // given parameter types exactly.
                allocateInstanceMethod = getUnsafeClass().getMethod("allocateInstance", Class.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get allocateInstance method!", ex);
            }
        }
        return allocateInstanceMethod;
    }

    /**
     * Creates an instance of type through Unsafe without running any constructor, so its fields
     * hold default values until set, for example with putInt and an offset from objectFieldOffset.
     * IllegalStateException from the lookups and IllegalArgumentException from invoke are not
     * caught and propagate unchanged.
     */
    public static Object allocateInstance(Class<?> type) throws InstantiationException {
        try {
            return lookupAllocateInstance().invoke(getUnsafeInstance(), type);
        } catch (IllegalAccessException illEx) {
            // InstantiationException has no constructor that takes a cause, so the cause is
            // attached with initCause after building it from the message.
            InstantiationException inEx = new InstantiationException(illEx.getMessage());
            inEx.initCause(illEx);
            throw inEx;
        } catch (InvocationTargetException invEx) {
            // The exception thrown inside Unsafe is unwrapped; if it is already an
            // InstantiationException it is rethrown directly, so the caller sees the original.
            Throwable targetEx = invEx.getTargetException();
            if (targetEx instanceof InstantiationException) {
                throw (InstantiationException) targetEx;
            }
            // Any other target exception is reported as InstantiationException, with the whole
            // InvocationTargetException kept as its cause.
            InstantiationException inEx = new InstantiationException(invEx.getMessage());
            inEx.initCause(invEx);
            throw inEx;
        }
    }

    /**
     * Looks up objectFieldOffset(Field) once and caches it for every later offset query.
     */
    private static Method lookupObjectFieldOffset() {
        if (objectFieldOffsetMethod == null) {
            try {
                objectFieldOffsetMethod = getUnsafeClass().getMethod("objectFieldOffset", Field.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get objectFieldOffset method!", ex);
            }
        }
        return objectFieldOffsetMethod;
    }

    /**
     * Returns the offset Unsafe assigns to an instance field; that offset is the second argument
     * of every get and put wrapper below. Traced: offset = objectFieldOffset(f) for an int field
     * f, then putInt(o, offset, 5) followed by getInt(o, offset) returns 5.
     */
    public static long objectFieldOffset(Field field) {
        try {
            // invoke returns a boxed Long, which the (long) cast unboxes; a ClassCastException
            // from a mismatched result is caught by the same catch.
            return (long) lookupObjectFieldOffset().invoke(getUnsafeInstance(), field);
        } catch (Exception ex) {
            // This catch pattern, shared by every wrapper below, rethrows IllegalStateException
            // unchanged and wraps anything else, including InvocationTargetException, with its
            // message and the exception itself as cause.
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /**
     * Looks up getObject(Object, long) once; the lookups that follow differ only in method name
     * and parameter types.
     */
    private static Method lookupGetObject() {
        if (getObjectMethod == null) {
            try {
                getObjectMethod = getUnsafeClass().getMethod("getObject", Object.class, long.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get getObject method!", ex);
            }
        }
        return getObjectMethod;
    }

    /**
     * Returns the reference stored at offset in obj, with no cast to a narrower type; the caller
     * casts as needed.
     */
    public static Object getObject(Object obj, long offset) {
        try {
            return lookupGetObject().invoke(getUnsafeInstance(), obj, offset);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupPutObject() {
        if (putObjectMethod == null) {
            try {
                putObjectMethod = getUnsafeClass().getMethod("putObject", Object.class, long.class, Object.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get putObject method!", ex);
            }
        }
        return putObjectMethod;
    }

    /**
     * Writes value as a reference at offset in obj; value may be any object or null, since the
     * third parameter type is Object.
     */
    public static void putObject(Object obj, long offset, Object value) {
        try {
            lookupPutObject().invoke(getUnsafeInstance(), obj, offset, value);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupGetBoolean() {
        if (getBooleanMethod == null) {
            try {
                getBooleanMethod = getUnsafeClass().getMethod("getBoolean", Object.class, long.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get getBoolean method!", ex);
            }
        }
        return getBooleanMethod;
    }

    public static boolean getBoolean(Object obj, long offset) {
        try {
            // invoke returns the primitive result boxed as Boolean and the (boolean) cast unboxes
            // it; every typed getter below returns its value the same way.
            return (boolean) lookupGetBoolean().invoke(getUnsafeInstance(), obj, offset);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupPutBoolean() {
        if (putBooleanMethod == null) {
            try {
                putBooleanMethod = getUnsafeClass().getMethod("putBoolean", Object.class, long.class, boolean.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get putBoolean method!", ex);
            }
        }
        return putBooleanMethod;
    }

    /**
     * The boolean argument is autoboxed for invoke, and reflection unboxes it to match the boolean
     * parameter; every typed setter below passes its value this way.
     */
    public static void putBoolean(Object obj, long offset, boolean value) {
        try {
            lookupPutBoolean().invoke(getUnsafeInstance(), obj, offset, value);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupGetByte() {
        if (getByteMethod == null) {
            try {
                getByteMethod = getUnsafeClass().getMethod("getByte", Object.class, long.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get getByte method!", ex);
            }
        }
        return getByteMethod;
    }

    /**
     * Reads one byte at offset; the (byte) cast unboxes the returned Byte.
     */
    public static byte getByte(Object obj, long offset) {
        try {
            return (byte) lookupGetByte().invoke(getUnsafeInstance(), obj, offset);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupPutByte() {
        if (putByteMethod == null) {
            try {
                putByteMethod = getUnsafeClass().getMethod("putByte", Object.class, long.class, byte.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get putByte method!", ex);
            }
        }
        return putByteMethod;
    }

    /**
     * Writes one byte at offset in obj; the boxed Byte matches the byte parameter named in
     * lookupPutByte.
     */
    public static void putByte(Object obj, long offset, byte value) {
        try {
            lookupPutByte().invoke(getUnsafeInstance(), obj, offset, value);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupGetChar() {
        if (getCharMethod == null) {
            try {
                getCharMethod = getUnsafeClass().getMethod("getChar", Object.class, long.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get getChar method!", ex);
            }
        }
        return getCharMethod;
    }

    /**
     * Reads a char at offset; the result is unboxed from Character.
     */
    public static char getChar(Object obj, long offset) {
        try {
            return (char) lookupGetChar().invoke(getUnsafeInstance(), obj, offset);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupPutChar() {
        if (putCharMethod == null) {
            try {
                putCharMethod = getUnsafeClass().getMethod("putChar", Object.class, long.class, char.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get putChar method!", ex);
            }
        }
        return putCharMethod;
    }

    /**
     * Writes a char at offset in obj, boxed as Character for invoke.
     */
    public static void putChar(Object obj, long offset, char value) {
        try {
            lookupPutChar().invoke(getUnsafeInstance(), obj, offset, value);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupGetShort() {
        if (getShortMethod == null) {
            try {
                getShortMethod = getUnsafeClass().getMethod("getShort", Object.class, long.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get getShort method!", ex);
            }
        }
        return getShortMethod;
    }

    /**
     * Reads a short at offset; the result is unboxed from Short.
     */
    public static short getShort(Object obj, long offset) {
        try {
            return (short) lookupGetShort().invoke(getUnsafeInstance(), obj, offset);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupPutShort() {
        if (putShortMethod == null) {
            try {
                putShortMethod = getUnsafeClass().getMethod("putShort", Object.class, long.class, short.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }

                throw new IllegalStateException("Cannot get putShort method!", ex);
            }
        }
        return putShortMethod;
    }

    /**
     * Writes a short at offset in obj, boxed as Short for invoke.
     */
    public static void putShort(Object obj, long offset, short value) {
        try {
            lookupPutShort().invoke(getUnsafeInstance(), obj, offset, value);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupGetInt() {
        if (getIntMethod == null) {
            try {
                getIntMethod = getUnsafeClass().getMethod("getInt", Object.class, long.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get getInt method!", ex);
            }
        }
        return getIntMethod;
    }

    /**
     * Reads an int at offset, unboxed from Integer; it pairs with putInt used at the same offset.
     */
    public static int getInt(Object obj, long offset) {
        try {
            return (int) lookupGetInt().invoke(getUnsafeInstance(), obj, offset);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupPutInt() {
        if (putIntMethod == null) {
            try {
                putIntMethod = getUnsafeClass().getMethod("putInt", Object.class, long.class, int.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get putInt method!", ex);
            }
        }
        return putIntMethod;
    }

    /**
     * Writes an int at offset in obj, as in the trace on objectFieldOffset.
     */
    public static void putInt(Object obj, long offset, int value) {
        try {
            lookupPutInt().invoke(getUnsafeInstance(), obj, offset, value);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupGetLong() {
        if (getLongMethod == null) {
            try {
                getLongMethod = getUnsafeClass().getMethod("getLong", Object.class, long.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get getInt method!", ex);
            }
        }
        return getLongMethod;
    }

    /**
     * Reads a long at offset, unboxed from Long.
     */
    public static long getLong(Object obj, long offset) {
        try {
            return (long) lookupGetLong().invoke(getUnsafeInstance(), obj, offset);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupPutLong() {
        if (putLongMethod == null) {
            try {
                putLongMethod = getUnsafeClass().getMethod("putLong", Object.class, long.class, long.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get putInt method!", ex);
            }
        }
        return putLongMethod;
    }

    /**
     * Writes a long at offset in obj, boxed as Long for invoke.
     */
    public static void putLong(Object obj, long offset, long value) {
        try {
            lookupPutLong().invoke(getUnsafeInstance(), obj, offset, value);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupGetFloat() {
        if (getFloatMethod == null) {
            try {
                getFloatMethod = getUnsafeClass().getMethod("getFloat", Object.class, long.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get getFloat method!", ex);
            }
        }
        return getFloatMethod;
    }

    /**
     * Reads a float at offset, unboxed from Float.
     */
    public static float getFloat(Object obj, long offset) {
        try {
            return (float) lookupGetFloat().invoke(getUnsafeInstance(), obj, offset);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupPutFloat() {
        if (putFloatMethod == null) {
            try {
                putFloatMethod = getUnsafeClass().getMethod("putFloat", Object.class, long.class, float.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }

                throw new IllegalStateException("Cannot get putInt method!", ex);
            }
        }
        return putFloatMethod;
    }

    /**
     * Writes a float at offset in obj, boxed as Float for invoke.
     */
    public static void putFloat(Object obj, long offset, float value) {
        try {
            lookupPutFloat().invoke(getUnsafeInstance(), obj, offset, value);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupGetDouble() {
        if (getDoubleMethod == null) {
            try {
                getDoubleMethod = getUnsafeClass().getMethod("getDouble", Object.class, long.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get getDouble method!", ex);
            }
        }
        return getDoubleMethod;
    }

    /**
     * Reads a double at offset, unboxed from Double.
     */
    public static double getDouble(Object obj, long offset) {
        try {
            return (double) lookupGetDouble().invoke(getUnsafeInstance(), obj, offset);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private static Method lookupPutDouble() {
        if (putDoubleMethod == null) {
            try {
                putDoubleMethod = getUnsafeClass().getMethod("putDouble", Object.class, long.class, double.class);
            } catch (Exception ex) {
                if (ex instanceof IllegalStateException) {
                    throw (IllegalStateException) ex;
                }
                throw new IllegalStateException("Cannot get putInt method!", ex);
            }
        }
        return putDoubleMethod;
    }

    /**
     * Writes a double at offset in obj; like every wrapper, the first call also resolves the
     * Unsafe instance and this method handle if they are not cached yet.
     */
    public static void putDouble(Object obj, long offset, double value) {
        try {
            lookupPutDouble().invoke(getUnsafeInstance(), obj, offset, value);
        } catch (Exception ex) {
            if (ex instanceof IllegalStateException) {
                throw (IllegalStateException) ex;
            }
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

}
