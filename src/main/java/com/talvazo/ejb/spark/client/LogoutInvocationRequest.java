/*
 * Serializable request carrying only the client identity to log out, held as an Object and
 * replaceable by the setter.
 */
package com.talvazo.ejb.spark.client;

import java.io.Serializable;

public class LogoutInvocationRequest implements Serializable {

    private Object clientIdentity;

    public LogoutInvocationRequest(Object clientIdentity) {
        this.clientIdentity = clientIdentity;
    }



    public Object getClientIdentity() {
        return clientIdentity;
    }

    public void setClientIdentity(Object clientIdentity) {
        this.clientIdentity = clientIdentity;
    }

}
