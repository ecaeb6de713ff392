/*
 * Serializable reply to an invocation, holding a result object with a flag that says whether it is
 * an error, a response code, a client identity and a transaction flag.
 */
package com.talvazo.ejb.spark.tcp;

import java.io.Serializable;

public class InvocationResponse implements Serializable {

    /**
     * When true, result holds a Throwable. The logout handler stores one there, and ClientInvoker
     * casts it to Throwable to rethrow it.
     */
    private boolean exception;

    private int responseCode;

    private Object result;

    private Object clientIdentity;
    
    private boolean txCall = false;

    public boolean isException() {
        return exception;
    }

    /**
     * The setter is named like the getter and differs only by its boolean parameter and void
     * return.
     */
    public void isException(boolean isException) {
        this.exception = isException;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
    
    public Object getClientIdentity() {
		return clientIdentity;
	}


	public void setClientIdentity(Object clientIdentity) {
		this.clientIdentity = clientIdentity;
	}
	
	public boolean isTxCall() {
        return txCall;
    }

    public void setTxCall(boolean txCall) {
        this.txCall = txCall;
    }    
}
