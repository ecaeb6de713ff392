package com.talvazo.enterprise.ejb.client;

/**
 * Carries, as its cause, an application exception of the bean, which reaches the caller as
 * itself. The client handlers throw it inside and unwrap it before the caller sees it.
 */
public class ApplicationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The cause is the exception to rethrow; handlers unwrap it with getCause.
     */
    public ApplicationException(Throwable cause) {
        super(cause);
    }
}
