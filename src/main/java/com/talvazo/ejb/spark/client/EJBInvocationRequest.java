/*
 * Mutable bean adding to InvocationRequest the data for one EJB call: a method code, an interface
 * id, an optional primary key, the caller's identity, authentication info and a request id.
 */
package com.talvazo.ejb.spark.client;

import com.talvazo.ejb.spark.naming.AuthenticationInfo;
import com.talvazo.ejb.spark.tcp.InvocationRequest;

public class EJBInvocationRequest extends InvocationRequest {

    private int requestMethodCode;
    private int interfaceId;
    /**
     * Typed Object, so any key class is accepted here; nothing checks its type.
     */
    private Object primaryKey;
    private Object clientIdentity;
    private AuthenticationInfo auth;
    private String requestId;

    /**
     * Ints start at 0 and objects at null; callers set each needed field through the setters.
     */
    public EJBInvocationRequest() {
    }

    public int getRequestMethodCode() {
        return requestMethodCode;
    }

    public void setRequestMethodCode(int requestMethodCode) {
        this.requestMethodCode = requestMethodCode;
    }

    public int getInterfaceId() {
        return interfaceId;
    }

    public void setInterfaceId(int interfaceId) {
        this.interfaceId = interfaceId;
    }

    public Object getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Object primaryKey) {
        this.primaryKey = primaryKey;
    }

    public Object getClientIdentity() {
        return clientIdentity;
    }

    public void setClientIdentity(Object clientIdentity) {
        this.clientIdentity = clientIdentity;
    }

    public AuthenticationInfo getAuth() {
        return auth;
    }

    public void setAuth(AuthenticationInfo auth) {
        this.auth = auth;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

}
