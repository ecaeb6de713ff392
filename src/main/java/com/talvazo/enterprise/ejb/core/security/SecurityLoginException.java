package com.talvazo.enterprise.ejb.core.security;

/**
 * A refused login or identity. Sent to clients inside responses; error code 0 tells the client
 * that its identity is stale and that it should log in again once.
 */
public class SecurityLoginException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The identity is unknown to the server (logged out, or the server restarted). */
    public static final int STALE_IDENTITY = 0;

    /** The user name or password was wrong. */
    public static final int FAILED_LOGIN = 1;

    /**
     * One of STALE_IDENTITY or FAILED_LOGIN. The value is not checked, so any int reaches the
     * client as given.
     */
    private final int errorCode;

    public SecurityLoginException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * The cause travels with the message, so the underlying failure stays in the trace.
     */
    public SecurityLoginException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
