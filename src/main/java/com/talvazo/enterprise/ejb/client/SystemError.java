package com.talvazo.enterprise.ejb.client;

/**
 * Carries, as its cause, an error the server reported for a call. The client handlers throw it
 * inside and unwrap it before the caller sees it.
 */
public class SystemError extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * With only a cause, the message becomes the cause's toString(), or null when the cause is
     * null.
     */
    public SystemError(Throwable cause) {
        super(cause);
    }
}
