package com.talvazo.enterprise.ejb.core.ivm;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

/**
 * The handle of an in-server EJB object or home proxy. Written to remote clients, the proxy it
 * holds is replaced by the client's proxy.
 */
public class IntraVmHandle implements Handle, HomeHandle, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One field serves both handle kinds. Calling the getter of the other kind fails with
     * ClassCastException.
     */
    private final Object theProxy;

    public IntraVmHandle(Object theProxy) {
        this.theProxy = theProxy;
    }

    public Object getTheProxy() {
        return theProxy;
    }

    @Override
    public EJBObject getEJBObject() {
        return (EJBObject) theProxy;
    }

    @Override
    public EJBHome getEJBHome() {
        return (EJBHome) theProxy;
    }
}
