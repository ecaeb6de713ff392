/*
 * Mutable holder for one client identity of any type, null until it is set.
 */
package com.talvazo.enterprise.ejb.core;

public class ClientIdentityHolder{
    private Object clientIdentity;

    public Object getClientIdentity() {
        return clientIdentity;
    }

    public void setClientIdentity(Object clientIdentity) {
        this.clientIdentity = clientIdentity;
    }
}
