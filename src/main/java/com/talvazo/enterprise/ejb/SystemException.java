package com.talvazo.enterprise.ejb;

/**
 * Thrown by the container's invoke path on a system failure; the cause is the exception the
 * caller's view receives (javax.ejb.EJBException, or java.rmi.RemoteException for EJB 2.x remote
 * views).
 */
public class SystemException extends BESException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes only the cause; unwrap it to get what the view's caller receives.
     */
    public SystemException(Throwable cause) {
        super(cause);
    }
}
