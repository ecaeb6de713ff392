package com.talvazo.enterprise.appserv.deployment.exception;

/**
 * An application with the name is already deployed.
 */
public class ApplicationAlreadyExistsException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * It carries only a message, because there is no constructor taking a cause.
     */
    public ApplicationAlreadyExistsException(String message) {
        super(message);
    }
}
