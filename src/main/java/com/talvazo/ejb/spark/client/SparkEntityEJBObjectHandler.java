/*
 * Object handler for bean-managed entities, whose identity is the deployment id joined with the
 * primary key. isIdentical and equals both compare that registry id, and remove invalidates every
 * handler registered under it after the server confirms the removal.
 */
package com.talvazo.ejb.spark.client;

import com.talvazo.ejb.spark.naming.ClientExecutors;
import com.talvazo.ejb.spark.naming.ClientIdentityManager;
import com.talvazo.enterprise.ejb.client.RequestMethodCode;

import java.lang.reflect.Method;

/**
 * Object handler of an entity bean: the object is its primary key. Its registry id,
 * "deploymentID:primaryKey", is the one SparkEntityEJBHomeHandler registers found objects under.
 */
public class SparkEntityEJBObjectHandler extends SparkEJBObjectHandler {

    public SparkEntityEJBObjectHandler(ClientExecutors.ExecutorFactory executorFactory, SparkHandlerConfig handlerConfig,
                                       ClientIdentityManager identityMgr) {
        super(executorFactory, handlerConfig, identityMgr);
    }

    @Override
    public Object getRegistryId() {
        // Example: deployment id Account and primary key 42 give "Account:42"; a null key gives
        // "Account:null".
        return getHandlerConfig().getMetaData().getDeploymentID() + ":" + getPrimaryKey();
    }

    @Override
    protected Object getPrimaryKey(Method method, Object[] args, Object proxy) throws Throwable {
        return getPrimaryKey();
    }

    @Override
    protected Object isIdentical(Method method, Object[] args, Object proxy) throws Throwable {
        // A call with anything other than exactly one argument is treated as a null argument, so
        // it is never identical.
        Object arg = (args != null && args.length == 1) ? args[0] : null;
        if (!(arg instanceof SparkEJBObjectProxy)) {
            return Boolean.FALSE;
        }
        // Identity holds across connections and proxies, as long as the two registry ids are equal
        // strings.
        return getRegistryId().equals(((SparkEJBObjectProxy) arg).getEJBObjectHandler().getRegistryId());
    }

    @Override
    protected Object equals(Method method, Object[] args, Object proxy) throws Throwable {
        // Using the same registry-id test keeps equals consistent with the base handler's
        // hashCode.
        return isIdentical(method, args, proxy);
    }

    @Override
    protected Object remove(Method method, Object[] args, Object proxy) throws Throwable {
        EJBInvocationRequest req = createEJBRequest(RequestMethodCode.EJB_OBJECT_REMOVE, method, args, getPrimaryKey());
        // The server must answer with code 4 first; if it does not, result throws and no handler
        // is invalidated.
        result(this, request(req, method), 4);
        // All handlers registered under this registry id, other proxies of the same entity
        // included, are invalidated before this reference itself.
        invalidateAllHandlers(getRegistryId());
        invalidateReference();
        return null;
    }
}
