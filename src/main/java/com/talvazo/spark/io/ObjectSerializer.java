package com.talvazo.spark.io;

/**
 * Provides the serializer for an object.
 */
public interface ObjectSerializer {

    /**
     * Supplies the Serializer that should be used to write this object.
     */
    public Serializer getObjectSerializer();
}
