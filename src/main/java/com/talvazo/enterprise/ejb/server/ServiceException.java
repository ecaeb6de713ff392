package com.talvazo.enterprise.ejb.server;

/**
 * Raised by a {@link ServerService} that fails to start, stop or serve a request.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    /**
     * Keeps the cause of a failed start, stop or request.
     */
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
