/*
 * Serializable carrier of realm, username and credentials strings for an authentication call; the
 * constructor stores them as given without checks, and setters can change them later.
 */
package com.talvazo.ejb.spark.client;

import java.io.Serializable;

public class AuthInvocationRequest implements Serializable {

    private String realm;
    private String username;
    private String credentials;

    public AuthInvocationRequest(String realm, String username, String credentials) {
        this.realm = realm;
        this.username = username;
        this.credentials = credentials;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

}
