package com.talvazo.enterprise.ejb;

/**
 * The view a proxy or an invocation goes through.
 */
public enum InterfaceType {
    EJB_HOME, EJB_OBJECT, EJB_LOCAL_HOME, EJB_LOCAL,
    BUSINESS_REMOTE, BUSINESS_LOCAL, BUSINESS_REMOTE_HOME, BUSINESS_LOCAL_HOME, LOCALBEAN;

    /**
     * The two business homes count as homes, not business views, while LOCALBEAN counts as a
     * business view.
     */
    public boolean isHome() {
        return this == EJB_HOME || this == EJB_LOCAL_HOME || this == BUSINESS_REMOTE_HOME || this == BUSINESS_LOCAL_HOME;
    }

    public boolean isBusiness() {
        return this == BUSINESS_REMOTE || this == BUSINESS_LOCAL || this == LOCALBEAN;
    }

    /** EJB 2.x remote views: their system failures reach the caller as RemoteException. */
    public boolean isRemoteComponentView() {
        return this == EJB_HOME || this == EJB_OBJECT;
    }
}
