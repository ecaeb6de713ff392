/*
 * Implements the EJB Handle for an object proxy: getEJBObject returns the proxy given to it, and
 * the proxy's handler is kept so serialization writes a SparkEJBObjectHandleResolver holding only
 * that handler.
 */
package com.talvazo.ejb.spark.client;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * EJBObject 对应的Handle
 *
 */
public class SparkEJBObjectHandle implements Serializable, Handle {

    private static final long serialVersionUID = -4428541526493118024L;

    protected SparkEJBObjectProxy ejbObjectProxy;

    protected SparkEJBObjectHandler handler;

    /**
     * Leaves proxy and handler null; setEJBObjectProxy must run before getEJBObject or
     * serialization.
     */
    public SparkEJBObjectHandle() {
    }

    public SparkEJBObjectHandle(SparkEJBObjectProxy proxy) {
        this.ejbObjectProxy = proxy;
        this.handler = ejbObjectProxy.getEJBObjectHandler();
    }

    protected void setEJBObjectProxy(SparkEJBObjectProxy ejbObjectProxy) {
        this.ejbObjectProxy = ejbObjectProxy;
        this.handler = ejbObjectProxy.getEJBObjectHandler();
    }

    @Override
    public EJBObject getEJBObject() throws RemoteException {
        return (EJBObject) ejbObjectProxy;
    }

    public Object writeReplace() throws ObjectStreamException {
        return new SparkEJBObjectHandleResolver(handler);
    }
}
