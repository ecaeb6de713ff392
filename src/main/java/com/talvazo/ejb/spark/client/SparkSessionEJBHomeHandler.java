/*
 * Home handler for session beans. Finders and removal by primary key are refused on the client
 * without a server call, while removal by handle sends the primary key of the handle's object to
 * the server and then invalidates that object's handlers.
 */
package com.talvazo.ejb.spark.client;

import com.talvazo.ejb.spark.naming.ClientExecutors;
import com.talvazo.ejb.spark.naming.ClientIdentityManager;
import com.talvazo.enterprise.ejb.client.RequestMethodCode;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * Home handler of stateless, stateful and singleton session beans: no finders, and objects are
 * removed through their handles only.
 */
public class SparkSessionEJBHomeHandler extends SparkEJBHomeHandler {

    public SparkSessionEJBHomeHandler(ClientExecutors.ExecutorFactory executorFactory, SparkHandlerConfig handlerConfig,
                                      ClientIdentityManager identityMgr) {
        super(executorFactory, handlerConfig, identityMgr);
    }

    @Override
    protected Object findX(Method method, Object[] args, Object proxy) throws Throwable {
        // Thrown before any request is built, so the server is never asked.
        throw new UnsupportedOperationException("Session beans may not have find methods");
    }

    @Override
    protected Object removeByPrimaryKey(Method method, Object[] args, Object proxy) throws Throwable {
        // RemoveException is a checked exception that EJBHome.remove(Object) declares, so it
        // reaches the caller as thrown.
        throw new RemoveException("Session objects are private resources and do not have primary keys");
    }

    /**
     * Removes the object of the handle by its session id; the handle itself does not travel.
     */
    @Override
    protected Object removeWithHandle(Method method, Object[] args, Object proxy) throws Throwable {
        if (args[0] == null) {
            throw new RemoteException("Handle is null");
        }
        // The handle must resolve to a proxy from this client, or the cast throws
        // ClassCastException.
        SparkEJBObjectProxy object = (SparkEJBObjectProxy) ((Handle) args[0]).getEJBObject();
        SparkEJBObjectHandler handler = object.getEJBObjectHandler();
        // The method's arguments are not sent; the primary key of the object's handler is what
        // identifies the session.
        EJBInvocationRequest req = createEJBRequest(RequestMethodCode.EJB_HOME_REMOVE_BY_HANDLE, method, null, handler.getPrimaryKey());
        SparkEJBObjectHandler.result(this, request(req, method), 4);
        // On success every handler under the object's registry id is invalidated, so other client
        // proxies of the same session stop being usable.
        invalidateAllHandlers(handler.getRegistryId());
        return null;
    }
}
