package com.talvazo.ejb.spark.client;

import com.talvazo.ejb.spark.naming.ClientExecutors;
import com.talvazo.ejb.spark.naming.ClientIdentityManager;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.enterprise.ejb.client.RequestMethodCode;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Objects;

public class SparkStatefulEJBObjectHandler extends SparkEJBObjectHandler {

    public SparkStatefulEJBObjectHandler(ClientExecutors.ExecutorFactory executorFactory, SparkHandlerConfig handlerConfig,
            ClientIdentityManager identityMgr) {
        super(executorFactory, handlerConfig, identityMgr);
        // A stateful handler registers itself under its primary key, so remove() can invalidate
        // every handler sharing that key.
        registerHandler(handlerConfig.getPrimaryKey(), this);
    }

    @Override
    public Object getRegistryId() {
        return getPrimaryKey();
    }

    @Override
    protected Object getPrimaryKey(Method method, Object[] args, Object proxy) throws Throwable {
        throw new RemoteException("Session objects are private resources and do not have primary keys");
    }

    @Override
    protected Object isIdentical(Method method, Object[] args, Object proxy) throws Throwable {
        if (!(args[0] instanceof SparkEJBObjectProxy)) {
            return Boolean.FALSE;
        }
        SparkEJBObjectProxy ejbObject = (SparkEJBObjectProxy) args[0];
        // Identity is decided by primary key alone; null or any other object is not identical.
        SparkEJBObjectHandler that = ejbObject.getEJBObjectHandler();
        return Objects.equals(getPrimaryKey(), that.getPrimaryKey());
    }

    @Override
    protected Object equals(Method method, Object[] args, Object proxy) throws Throwable {
        return isIdentical(method, args, proxy);
    }

    @Override
    protected Object remove(Method method, Object[] args, Object proxy) throws Throwable {
        EJBInvocationRequest req = createEJBRequest(RequestMethodCode.EJB_OBJECT_REMOVE, method, args, getPrimaryKey());
        InvocationResponse res = request(req, method);

        // a system error reported by the server is rethrown as it is
        if (11 == res.getResponseCode()) {
            throw (Throwable) res.getResult();
        }
        // any other code but 4 (removed) is thrown as the failure it reports
        result(this, res, 4);

        // Other handlers are invalidated before this one's own reference.
        invalidateAllHandlers(getRegistryId());
        invalidateReference();

        return null;
    }
}
