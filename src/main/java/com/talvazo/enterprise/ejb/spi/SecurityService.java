package com.talvazo.enterprise.ejb.spi;

import com.talvazo.enterprise.ejb.core.security.SecurityLoginException;

import java.security.Principal;

/**
 * Logs users in, ties an identity token to the calling thread, and tells a bean who its caller
 * is.
 */
public interface SecurityService {

    /**
     * Checks the password and returns a new identity token (Serializable, sent to clients).
     * Refused logins throw with error code {@link SecurityLoginException#FAILED_LOGIN}.
     */
    Object login(String realm, String user, String password) throws SecurityLoginException;

    /**
     * Makes the identity the caller of this thread's invocations; null means anonymous. An
     * unknown or logged-out token throws with error code {@link SecurityLoginException#STALE_IDENTITY}.
     */
    void associate(Object identity) throws SecurityLoginException;

    /**
     * Ends the thread's association; returns the identity that was associated, or null.
     */
    Object disassociate();

    /**
     * Invalidates the token; an unknown token throws with error code
     * {@link SecurityLoginException#STALE_IDENTITY}.
     */
    void logout(Object identity) throws SecurityLoginException;

    /**
     * The caller on this thread; an anonymous principal when none is associated.
     */
    Principal getCallerPrincipal();

    /**
     * Asks about the same caller that getCallerPrincipal returns: the identity associated with
     * this thread.
     */
    boolean isCallerInRole(String role);
}
