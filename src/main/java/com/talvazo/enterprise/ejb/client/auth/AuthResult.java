/*
 * Mutable holder that pairs a ServerIdentity with a client identity of any type, as returned by
 * AuthContext.login; both fields stay null until they are set.
 */
package com.talvazo.enterprise.ejb.client.auth;

public class AuthResult {

    private ServerIdentity serverIdentity;
    private Object clientIdentity;

    public ServerIdentity getServerIdentity() {
        return serverIdentity;
    }

    public void setServerIdentity(ServerIdentity serverIdentity) {
        this.serverIdentity = serverIdentity;
    }

    public Object getClientIdentity() {
        return clientIdentity;
    }

    public void setClientIdentity(Object clientIdentity) {
        this.clientIdentity = clientIdentity;
    }
}
