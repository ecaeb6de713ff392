/*
 * Holds the realm, user name and password a context logs in with, and compares them by value, so
 * two instances built from equal credentials are equal and hash alike even when their password
 * arrays are distinct objects. toString leaves the password out.
 */
package com.talvazo.ejb.spark.naming;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * The credentials a context logs in with; equal when realm, user and password are, so that it
 * keys the identities of ClientIdentityManager.
 */
public class AuthenticationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String realm;
    private final String user;
    /**
     * The caller's array is stored and returned as is, so changing its contents later changes
     * equals and hashCode.
     */
    private final char[] password;

    public AuthenticationInfo(String realm, String user, char[] password) {
        this.realm = realm;
        this.user = user;
        this.password = password;
    }

    public String getRealm() {
        return realm;
    }

    public String getUser() {
        return user;
    }

    public char[] getPassword() {
        return password;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, with the password hashed by content,
        // so equal instances always get equal hashes.
        return Objects.hash(realm, user) * 31 + Arrays.hashCode(password);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AuthenticationInfo)) {
            return false;
        }
        AuthenticationInfo other = (AuthenticationInfo) obj;
        return Objects.equals(realm, other.realm) && Objects.equals(user, other.user)
                && Arrays.equals(password, other.password);
    }

    @Override
    public String toString() {
        return "AuthenticationInfo{realm=" + realm + ", user=" + user + '}';
    }
}
