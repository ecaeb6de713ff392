/*
 * Checked exception for configuration errors, taking a message, a cause or both, and adding no
 * fields.
 */
package com.talvazo.ejb.spark;

public class SparkConfigurationException extends Exception {

    public SparkConfigurationException(String message) {
        super(message);
    }

    public SparkConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SparkConfigurationException(Throwable cause) {
        super(cause);
    }
}
