package com.talvazo.enterprise.ejb.appclient;

/**
 * A failure to prepare or launch an application client.
 */
public class AppClientException extends Exception {

    /**
     * Fixed so serialized instances stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public AppClientException(String message) {
        super(message);
    }

    public AppClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
