/*
 * Client handler for stateless session objects, which have no per-instance identity. Its registry
 * id is the deployment ID, and identity and equality compare deployment IDs only, so any two
 * proxies of one deployment count as identical. Asking for a primary key throws RemoteException.
 * Remove sends no request and returns null, and invalidating the reference does nothing, so the
 * proxy stays usable.
 */
package com.talvazo.ejb.spark.client;

import com.talvazo.ejb.spark.naming.ClientExecutors;
import com.talvazo.ejb.spark.naming.ClientIdentityManager;

import java.lang.reflect.Method;
import java.rmi.RemoteException;

public class SparkStatelessEJBObjectHandler extends SparkEJBObjectHandler {
    public Object registryId;

    public SparkStatelessEJBObjectHandler(ClientExecutors.ExecutorFactory executorFactory,SparkHandlerConfig handlerConfig,ClientIdentityManager identityMgr) {
        super(executorFactory,handlerConfig,identityMgr);
    }

    /**
     * The result is deployId followed by containerID as a string; deployId 7 and "c1" give "7c1",
     * and a null part appears as "null".
     */
    public static Object createRegistryId(Object primKey, Object deployId, String containerID) {
        return ""+deployId+containerID;
    }

    @Override
    public Object getRegistryId() {
        return getHandlerConfig().getMetaData().getDeploymentID();
    }

    @Override
    protected Object getPrimaryKey(Method method, Object args[], Object proxy) throws Throwable {
        throw new RemoteException("Session objects are private resources "+
                                  "and do not have primary keys");
    }

    @Override
    protected Object isIdentical(Method method, Object args[], Object proxy) throws Throwable {
        // Only a call with exactly one argument is compared; any other argument count yields
        // false.
        Object arg = (args.length==1)?args[0]:null;
        if (arg == null || !(arg instanceof SparkEJBObjectProxy) ){
            return Boolean.FALSE;
        }
        SparkEJBObjectProxy ejbObject = (SparkEJBObjectProxy) arg;
        SparkEJBObjectHandler that = ejbObject.getEJBObjectHandler();
        // Throws NullPointerException if this handler's deployment ID is null.
        return getHandlerConfig().getMetaData().getDeploymentID()
                .equals(that.getHandlerConfig().getMetaData().getDeploymentID());
    }

    @Override
    protected Object equals(Method method, Object args[], Object proxy) throws Throwable {
        return isIdentical(method, args, proxy);
    }

    /**
     * Left empty so that the reference is never invalidated.
     */
    @Override
    protected void invalidateReference() {
    }

    @Override
    protected Object remove(Method method, Object args[], Object proxy)
        throws Throwable
    {
        // No request is sent to the server for a stateless remove.
        return null;
    }

}
