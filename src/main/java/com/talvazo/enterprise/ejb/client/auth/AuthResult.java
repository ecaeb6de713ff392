package com.talvazo.enterprise.ejb.client.auth;

public class AuthResult {

    private ServerIdentity serverIdentity;
    private Object clientIdetity;

    public ServerIdentity getServerIdentity() {
        return serverIdentity;
    }

    public void setServerIdentity(ServerIdentity serverIdentity) {
        this.serverIdentity = serverIdentity;
    }

    public Object getClientIdetity() {
        return clientIdetity;
    }

    public void setClientIdetity(Object clientIdetity) {
        this.clientIdetity = clientIdetity;
    }
}
