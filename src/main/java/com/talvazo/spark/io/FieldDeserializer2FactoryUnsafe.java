/*
 * Builds per-field deserializers that read one Hessian value from the stream and write it straight
 * into an object's field through UnsafeUtil, using a field offset looked up once per deserializer.
 * create picks the deserializer from the field's declared type. Static fields and most transient
 * fields get one that skips the value. Primitives, String and the three java.sql date types get
 * typed readers, and every other type falls back to a generic object reader. Each deserialize call
 * consumes exactly one value, so fields must be read in the order they were written, and any
 * failure is rethrown through throwFieldError as a HessianFieldException naming the field.
 */
package com.talvazo.spark.io;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.FieldDeserializer2;
import com.caucho.hessian.io.HessianFieldException;
import com.caucho.hessian.io.JavaDeserializer;

import com.talvazo.spark.util.UnsafeUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Field deserializer, handling unsafe access to the internal values.
 */
public class FieldDeserializer2FactoryUnsafe extends FieldDeserializer2Factory {
  private static final Logger logger
    = Logger.getLogger(JavaDeserializer.class.getName());

  /**
   * Creates a deserializer for a field, e.g. a StringFieldDeserializer for
   * String fields.
   */
  public FieldDeserializer2 create(Field field)
  {
    // Static fields belong to the class rather than the instance, so their value is read and
    // thrown away instead of stored.
    if (Modifier.isStatic(field.getModifiers())) {
      return FieldDeserializer2Factory.NullFieldDeserializer.instance;
    }

    if (Modifier.isTransient(field.getModifiers())) {
      // Transient fields are skipped unless they are primitive and declared by java.util.Date
      // itself: a transient long declared in Date falls through to LongFieldDeserializer, while a
      // transient String in any class, or a transient int in any other class, is skipped.
      if (! Date.class.equals(field.getDeclaringClass())
          || ! field.getType().isPrimitive()) {
        return FieldDeserializer2Factory.NullFieldDeserializer.instance;
      }
    }

    FieldDeserializer2 deser;

    // Matching is on the exact declared type, so a field declared as Integer or Object (even one
    // holding a Date) goes to ObjectFieldDeserializer, and only fields declared exactly as
    // java.sql.Date, Timestamp or Time get the date converters.
    Class<?> type = field.getType();

    if (String.class.equals(type)) {
      deser = new StringFieldDeserializer(field);
    } else if (byte.class.equals(type)) {
      deser = new ByteFieldDeserializer(field);
    } else if (char.class.equals(type)) {
      deser = new CharFieldDeserializer(field);
    } else if (short.class.equals(type)) {
      deser = new ShortFieldDeserializer(field);
    } else if (int.class.equals(type)) {
      deser = new IntFieldDeserializer(field);
    } else if (long.class.equals(type)) {
      deser = new LongFieldDeserializer(field);
    } else if (float.class.equals(type)) {
      deser = new FloatFieldDeserializer(field);
    } else if (double.class.equals(type)) {
      deser = new DoubleFieldDeserializer(field);
    } else if (boolean.class.equals(type)) {
      deser = new BooleanFieldDeserializer(field);
    } else if (java.sql.Date.class.equals(type)) {
      deser = new SqlDateFieldDeserializer(field);
    } else if (Timestamp.class.equals(type)) {
      deser = new SqlTimestampFieldDeserializer(field);
    } else if (Time.class.equals(type)) {
      deser = new SqlTimeFieldDeserializer(field);
    } else {
      // Any type not matched above, including boxed numbers, arrays and collections, is read with
      // the field's declared type passed as the expected class.
      deser = new ObjectFieldDeserializer(field);
    }

    return deser;
  }

  /**
   * Reads one value and discards it, which keeps the stream aligned for the next field and leaves
   * obj untouched.
   */
  static class NullFieldDeserializer implements FieldDeserializer2 {
    static NullFieldDeserializer instance = new NullFieldDeserializer();

    public void deserialize(AbstractHessianInput in, Object obj)
      throws IOException
    {
      in.readObject();
    }
  }

  static class ObjectFieldDeserializer implements FieldDeserializer2 {
    private final Field field;
    /**
     * Resolved once in the constructor and reused for every object this deserializer fills, so one
     * instance serves all objects of the declaring class.
     */
    private final long fieldOffset;

    ObjectFieldDeserializer(Field field)
    {
      this.field = field;
      fieldOffset = UnsafeUtil.objectFieldOffset(this.field);
    }

    public void deserialize(AbstractHessianInput in, Object obj)
      throws IOException
    {
      // Starts as null, so a failure inside readObject reports "cannot be assigned from null",
      // while a failure during the store reports the value's class.
      Object value = null;

      try {
        value = in.readObject(field.getType());

        UnsafeUtil.putObject(obj, fieldOffset, value);
      } catch (Exception e) {
        throwFieldError(field, obj, value, e);
      }
    }
  }

  static class BooleanFieldDeserializer implements FieldDeserializer2 {
    private final Field field;
    private final long fieldOffset;

    BooleanFieldDeserializer(Field field)
    {
      this.field = field;
      fieldOffset = UnsafeUtil.objectFieldOffset(this.field);
    }

    public void deserialize(AbstractHessianInput in, Object obj)
      throws IOException
    {
      boolean value = false;

      try {
        value = in.readBoolean();

        UnsafeUtil.putBoolean(obj, fieldOffset, value);
      } catch (Exception e) {
        throwFieldError(field, obj, value, e);
      }
    }
  }

  static class ByteFieldDeserializer implements FieldDeserializer2 {
    private final Field field;
    private final long fieldOffset;

    ByteFieldDeserializer(Field field)
    {
      this.field = field;
      fieldOffset = UnsafeUtil.objectFieldOffset(this.field);
    }

    public void deserialize(AbstractHessianInput in, Object obj)
      throws IOException
    {
      int i = 0;

      try {
        // Bytes travel as ints and are narrowed by the cast, so out-of-range values wrap: 300 is
        // stored as 44, and -129 as 127.
        i = in.readInt();

        UnsafeUtil.putByte(obj, fieldOffset, (byte) i);
      } catch (Exception e) {
        // i is boxed to Integer here, so an error message names java.lang.Integer rather than
        // byte.
        throwFieldError(field, obj, i, e);
      }
    }
  }

  static class CharFieldDeserializer implements FieldDeserializer2 {
    private final Field field;
    private final long fieldOffset;

    CharFieldDeserializer(Field field)
    {
      this.field = field;
      fieldOffset = UnsafeUtil.objectFieldOffset(this.field);
    }

    public void deserialize(AbstractHessianInput in, Object obj)
      throws IOException
    {
      String v = null;

      try {
        v = in.readString();

        // Only the first character is kept: "xyz" stores 'x', while null or an empty string stores
        // the zero char.
        char ch = (v != null && v.length() > 0) ? v.charAt(0) : 0;

        UnsafeUtil.putChar(obj, fieldOffset, ch);
      } catch (Exception e) {
        throwFieldError(field, obj, v, e);
      }
    }
  }

  static class ShortFieldDeserializer implements FieldDeserializer2 {
    private final Field field;
    private final long fieldOffset;

    ShortFieldDeserializer(Field field)
    {
      this.field = field;
      fieldOffset = UnsafeUtil.objectFieldOffset(this.field);
    }

    public void deserialize(AbstractHessianInput in, Object obj)
      throws IOException
    {
      int i = 0;

      try {
        i = in.readInt();

        // Narrowed the same way as bytes, so 70000 is stored as 4464.
        UnsafeUtil.putShort(obj, fieldOffset, (short) i);
      } catch (Exception e) {
        throwFieldError(field, obj, i, e);
      }
    }
  }

  static class IntFieldDeserializer implements FieldDeserializer2 {
    private final Field field;
    private final long fieldOffset;

    IntFieldDeserializer(Field field)
    {
      this.field = field;
      fieldOffset = UnsafeUtil.objectFieldOffset(this.field);
    }

    public void deserialize(AbstractHessianInput in, Object obj)
      throws IOException
    {
      int i = 0;
      try {
        i = in.readInt();

        UnsafeUtil.putInt(obj, fieldOffset, i);
      } catch (Exception e) {
        throwFieldError(field, obj, i, e);
      }
    }
  }

  static class LongFieldDeserializer implements FieldDeserializer2 {
    private final Field field;
    private final long fieldOffset;

    LongFieldDeserializer(Field field)
    {
      this.field = field;
      fieldOffset = UnsafeUtil.objectFieldOffset(this.field);
    }

    public void deserialize(AbstractHessianInput in, Object obj)
      throws IOException
    {
      long value = 0;
      try {
        value = in.readLong();

        UnsafeUtil.putLong(obj, fieldOffset, value);
      } catch (Exception e) {
        throwFieldError(field, obj, value, e);
      }
    }
  }

  static class FloatFieldDeserializer implements FieldDeserializer2 {
    private final Field field;
    private final long fieldOffset;

    FloatFieldDeserializer(Field field)
    {
      this.field = field;
      fieldOffset = UnsafeUtil.objectFieldOffset(this.field);
    }

    public void deserialize(AbstractHessianInput in, Object obj)
      throws IOException
    {
      double value = 0;

      try {
        // Floats are read as doubles and then narrowed, so precision beyond float is dropped, and
        // a double beyond the float range becomes infinity.
        value = in.readDouble();

        UnsafeUtil.putFloat(obj, fieldOffset, (float) value);
      } catch (Exception e) {
        throwFieldError(field, obj, value, e);
      }
    }
  }

  static class DoubleFieldDeserializer implements FieldDeserializer2 {
    private final Field field;
    private final long fieldOffset;

    DoubleFieldDeserializer(Field field)
    {
      this.field = field;
      fieldOffset = UnsafeUtil.objectFieldOffset(this.field);
    }

    public void deserialize(AbstractHessianInput in, Object obj)
      throws IOException
    {
      double value = 0;

      try {
        value = in.readDouble();

        UnsafeUtil.putDouble(obj, fieldOffset, value);
      } catch (Exception e) {
        throwFieldError(field, obj, value, e);
      }
    }
  }

  static class StringFieldDeserializer implements FieldDeserializer2 {
    private final Field field;
    private final long fieldOffset;

    StringFieldDeserializer(Field field)
    {
      this.field = field;
      fieldOffset = UnsafeUtil.objectFieldOffset(this.field);
    }

    public void deserialize(AbstractHessianInput in, Object obj)
      throws IOException
    {
      String value = null;

      try {
        value = in.readString();

        UnsafeUtil.putObject(obj, fieldOffset, value);
      } catch (Exception e) {
        throwFieldError(field, obj, value, e);
      }
    }
  }

  static class SqlDateFieldDeserializer implements FieldDeserializer2 {
    private final Field field;
    private final long fieldOffset;

    SqlDateFieldDeserializer(Field field)
    {
      this.field = field;
      fieldOffset = UnsafeUtil.objectFieldOffset(this.field);
    }

    public void deserialize(AbstractHessianInput in, Object obj)
      throws IOException
    {
      java.sql.Date value = null;

      try {
        // The value is read without a type hint and cast to java.util.Date; any other object
        // throws ClassCastException before value is set, so the error reports assignment from
        // null.
        Date date = (Date) in.readObject();

        // A null date stores null explicitly, overwriting whatever the field held before.
        if (date != null) {
          // Only the millisecond time value is carried over into the new java.sql.Date.
          value = new java.sql.Date(date.getTime());

          UnsafeUtil.putObject(obj, fieldOffset, value);
        } else
          UnsafeUtil.putObject(obj, fieldOffset, null);
      } catch (Exception e) {
        throwFieldError(field, obj, value, e);
      }
    }
  }

  static class SqlTimestampFieldDeserializer implements FieldDeserializer2 {
    private final Field field;
    private final long fieldOffset;

    SqlTimestampFieldDeserializer(Field field)
    {
      this.field = field;
      fieldOffset = UnsafeUtil.objectFieldOffset(this.field);
    }

    public void deserialize(AbstractHessianInput in, Object obj)
      throws IOException
    {
      Timestamp value = null;

      try {
        Date date = (Date) in.readObject();

        if (date != null) {
          // Same conversion as the java.sql.Date reader: the Timestamp is built from the date's
          // milliseconds.
          value = new Timestamp(date.getTime());

          UnsafeUtil.putObject(obj, fieldOffset, value);
        } else
          UnsafeUtil.putObject(obj, fieldOffset, null);
      } catch (Exception e) {
        throwFieldError(field, obj, value, e);
      }
    }
  }

  static class SqlTimeFieldDeserializer implements FieldDeserializer2 {
    private final Field field;
    private final long fieldOffset;

    SqlTimeFieldDeserializer(Field field)
    {
      this.field = field;
      fieldOffset = UnsafeUtil.objectFieldOffset(this.field);
    }

    public void deserialize(AbstractHessianInput in, Object obj)
      throws IOException
    {
      Time value = null;

      try {
        Date date = (Date) in.readObject();

        if (date != null) {
          // Same conversion again, producing a java.sql.Time from the milliseconds.
          value = new Time(date.getTime());

          UnsafeUtil.putObject(obj, fieldOffset, value);
        } else
          UnsafeUtil.putObject(obj, fieldOffset, null);
      } catch (Exception e) {
        throwFieldError(field, obj, value, e);
      }
    }
  }

  /**
   * Turns any failure into a HessianFieldException prefixed with the declaring class and field
   * name. A HessianFieldException from a nested field passes through unchanged, so the innermost
   * field name is kept. An IOException is wrapped with its message, and anything else becomes an
   * assignment message.
   */
  static void throwFieldError(Field field, Object obj, Object value,
                              Throwable e)
    throws IOException
  {
    String fieldName = field.getDeclaringClass().getName() + "." + field.getName();

    if (e instanceof HessianFieldException)
      throw (HessianFieldException) e;
    else if (e instanceof IOException)
      throw new HessianFieldException(fieldName + ": " + e.getMessage(), e);
    else {
      // With a value the message reads like "pkg.Order.count: java.lang.Integer (5) cannot be
      // assigned to 'int'"; numeric and boolean readers always pass a boxed, non-null value, so
      // the null branch is reached only by the object, String, char and date readers.
      if (value != null)
        throw new HessianFieldException(fieldName + ": "
                                   + value.getClass().getName()
                                   + " (" + value + ")"
                                   + " cannot be assigned to '"
                                   + field.getType().getName() + "'",
                                   e);
      else
        throw new HessianFieldException(fieldName + ": "
                                   + field.getType().getName()
                                   + " cannot be assigned from null",
                                   e);
    }
  }
}
