package com.talvazo.enterprise.ejb;

/**
 * Thrown by the container's invoke path when the bean threw an application exception; the
 * cause is that exception, to be handed to the caller as it is.
 */
public class ApplicationException extends BESException {

    private static final long serialVersionUID = 1L;

    /**
     * There is no message of its own; callers unwrap the cause and pass it on unchanged.
     */
    public ApplicationException(Throwable cause) {
        super(cause);
    }
}
