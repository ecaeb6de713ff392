/*
 * JNDI Context with login and logout; login returns an AuthResult, and AUTH_REALM_NAME holds the
 * realm name property key.
 */
package com.talvazo.enterprise.ejb.client.auth;

import javax.naming.AuthenticationException;
import javax.naming.Context;

public interface AuthContext extends Context {
    String AUTH_REALM_NAME = "com.talvazo.jndi.authentication.realmName";

    AuthResult login() throws AuthenticationException;

    void logout() throws AuthenticationException;
}
