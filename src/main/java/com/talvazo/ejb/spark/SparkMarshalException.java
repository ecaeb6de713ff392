package com.talvazo.ejb.spark;

/**
 * Checked exception for failures while encoding or decoding call data.
 */
public class SparkMarshalException extends Exception {

    public SparkMarshalException(Throwable cause) {
        super(cause);
    }

    public SparkMarshalException(String message, Throwable cause) {
        super(message, cause);
    }

    public SparkMarshalException(String message) {
        super(message);
    }


}
