/*
 * Mutable serializable holder that groups what one invocation carries: its type, request and
 * unique ids, instance key, generated remote interface id, JNDI name, and the request and response
 * objects. The accessors only read and write the fields, with no validation or defaults beyond the
 * field initializers.
 */
package com.talvazo.ejb.spark.tcp;

import java.io.Serializable;

public class InvocationInformation implements Serializable {

    /**
     * -1 until set. InvocationRequest also uses -1 for CLOSE_SOCKET, so an unset type reads the
     * same as that constant.
     */
    private int type = -1;

    /**
     * Defaults to 0 until set.
     */
    private int requestId;

    private long uniqueId;

    private byte[] instanceKey;

    private int generatedRemoteInterfaceId;

    private String jndiName;

    private InvocationRequest invocationRequest;

    private InvocationResponse invocationResponse;

    public int getGeneratedRemoteInterfaceId() {
        return generatedRemoteInterfaceId;
    }

    public void setGeneratedRemoteInterfaceId(int generatedRemoteInterfaceId) {
        this.generatedRemoteInterfaceId = generatedRemoteInterfaceId;
    }

    /**
     * Returns the array held in the field, so changes made by a caller are visible through this
     * object.
     */
    public byte[] getInstanceKey() {
        return instanceKey;
    }

    /**
     * Stores the caller's array reference as it is, not a copy.
     */
    public void setInstanceKey(byte[] instanceKey) {
        this.instanceKey = instanceKey;
    }

    public InvocationRequest getInvocationRequest() {
        return invocationRequest;
    }

    public void setInvocationRequest(InvocationRequest invocationRequest) {
        this.invocationRequest = invocationRequest;
    }

    public InvocationResponse getInvocationResponse() {
        return invocationResponse;
    }

    public void setInvocationResponse(InvocationResponse invocationResponse) {
        this.invocationResponse = invocationResponse;
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

}
