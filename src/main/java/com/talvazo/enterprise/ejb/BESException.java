package com.talvazo.enterprise.ejb;

/**
 * Checked failure of the EJB container and its module loaders.
 */
public class BESException extends Exception {

    private static final long serialVersionUID = 1L;

    public BESException(String message) {
        super(message);
    }

    /**
     * Exception(Throwable) takes the cause's toString as the message.
     */
    public BESException(Throwable cause) {
        super(cause);
    }

    public BESException(String message, Throwable cause) {
        super(message, cause);
    }
}
