/*
 * Serializable wrapper for a float: readResolve replaces the handle with a Float when it is
 * deserialized, so readers get a Float back rather than the handle.
 */
package com.talvazo.spark.io;

import java.io.Serializable;

/**
 * Serializable handle for a Float.
 */
public class FloatHandle implements Serializable
{
  private float value;

  private FloatHandle()
  {
  }
  
  public FloatHandle(float value)
  {
    this.value = value;
  }

  public float getValue()
  {
    return value;
  }

  public Object readResolve()
  {
    return new Float(value);
  }

  public String toString()
  {
    return getClass().getSimpleName() + "[" + value + "]";
  }
}
