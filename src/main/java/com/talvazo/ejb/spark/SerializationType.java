/*
 * Maps serialization formats to one-byte codes and back, parsing either a name (case ignored) or a
 * byte. Null, an unknown name or an unknown byte all fall back to SPARK.
 */
package com.talvazo.ejb.spark;

public enum SerializationType {
    SPARK((byte) 0),
    JAVA((byte) 1),
    CUSTOMER((byte) -1);
    private final byte value;

    SerializationType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    public static SerializationType parseSerializationType(String serializationType) {
        if ("JAVA".equalsIgnoreCase(serializationType)) {
            return JAVA;
        } else if ("CUSTOMER".equalsIgnoreCase(serializationType)) {
            return CUSTOMER;
        } else if ("SPARK".equalsIgnoreCase(serializationType)) {
            return SPARK;
        }
        // Null and unmatched names reach here, so "xml" or null both yield SPARK.
        return SPARK;
    }

    public static SerializationType parseSerializationType(byte type) {
        switch (type) {
            case (-1): {
                return CUSTOMER;
            }
            case 0: {
                return SPARK;
            }
            case 1: {
                return JAVA;
            }
            default: {
                return SPARK;
            }
        }
    }
}
