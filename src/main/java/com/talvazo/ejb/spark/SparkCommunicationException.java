/*
 * Checked exception for communication failures, built from a message, a cause or both, with no
 * extra state.
 */
package com.talvazo.ejb.spark;

public class SparkCommunicationException extends Exception {

    public SparkCommunicationException(Throwable cause) {
        super(cause);
    }

    public SparkCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SparkCommunicationException(String message) {
        super(message);
    }


}
