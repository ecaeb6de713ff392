/*
 * Home handle holding a home proxy and that proxy's handler. On Java serialization writeReplace
 * writes a SparkEJBHomeHandleResolver with only the handler, so the proxy is not written and is
 * rebuilt on read.
 */
package com.talvazo.ejb.spark.client;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;

public class SparkEJBHomeHandle implements Serializable, HomeHandle {

    private static final long serialVersionUID = -5221661986423761808L;
    protected SparkEJBHomeProxy ejbHomeProxy;
    protected SparkEJBHomeHandler handler;

    public SparkEJBHomeHandle() {
    }

    public SparkEJBHomeHandle(SparkEJBHomeProxy proxy) {
        ejbHomeProxy = proxy;
        // Handler comes from the proxy, so a null proxy throws here.
        handler = ejbHomeProxy.getEJBHomeHandler();
    }

    /**
     * Refreshes the handler too, keeping it matched to the proxy that writeReplace relies on.
     */
    protected void setEJBHomeProxy(SparkEJBHomeProxy ejbHomeProxy) {
        this.ejbHomeProxy = ejbHomeProxy;
        handler = ejbHomeProxy.getEJBHomeHandler();
    }

    @Override
    public EJBHome getEJBHome() throws RemoteException {
        return ejbHomeProxy;
    }

    public Object writeReplace() throws ObjectStreamException {
        return new SparkEJBHomeHandleResolver(handler);
    }
}
