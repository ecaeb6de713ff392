/*
 * Serializable payload of a remote call, holding the method name, its arguments and a transaction
 * flag, together with the int codes that name each kind of request.
 */
package com.talvazo.ejb.spark.tcp;

import java.io.Serializable;

public class InvocationRequest implements Serializable {

    /**
     * These codes identify request kinds. RequestRawBytes reads a request's first byte and
     * compares it with CLOSE_SOCKET and BOOTSTRAP_PROTOCOL_REQUEST.
     */
    public static final int EJB_REQUEST = 0;

    public static final int JNDI_REQUEST = 1;

    public static final int HEART_BEAT = 2;

    public static final int LB_REQUEST = 3;

    public static final int TX_COORDINATOR = 4;

    public static final int BOOTSTRAP_PROTOCOL_REQUEST = 5;

    public static final int AUTH_REQUEST=6;
    
    public static final int LOGOUT_REQUEST = 7;
    
    /**
     * Negative, and within the signed byte range that RequestRawBytes reads with ByteBuffer.get.
     */
    public static final int CLOSE_SOCKET = -1;

    private Object[] args;

    private String methodName;
    
    /**
     * False unless set explicitly.
     */
    private boolean txCall = false;

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public boolean isTxCall() {
        return txCall;
    }

    public void setTxCall(boolean txCall) {
        this.txCall = txCall;
    }     
}
