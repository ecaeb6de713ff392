package com.talvazo.enterprise.ejb.client;

/**
 * Carries, as its cause, a system exception of the server (EJBException or RemoteException),
 * after which a stateful reference is invalid. The client handlers throw it inside and unwrap it
 * before the caller sees it.
 */
public class SystemException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * With only a cause, the message becomes the cause's toString(), or null when the cause is
     * null. The caller relies on the cause alone.
     */
    public SystemException(Throwable cause) {
        super(cause);
    }
}
