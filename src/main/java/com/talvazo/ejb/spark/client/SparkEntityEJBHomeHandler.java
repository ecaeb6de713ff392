/*
 * Handles the find and remove calls made through a remote entity bean's home proxy, sending each
 * as a request and turning the server's numeric response code into a result or a thrown exception.
 * A finder reply holds primary keys rather than objects. Each non-null key gets its own object
 * handler, built from a config that reuses this home's bean context key, metadata, auth and
 * connection manager, linked to the home proxy and registered under "deploymentID:primaryKey".
 * Both remove paths build that same registry string, so a successful remove invalidates every
 * handler a find registered for that entity.
 */
package com.talvazo.ejb.spark.client;

import com.talvazo.ejb.spark.naming.ClientExecutors;
import com.talvazo.ejb.spark.naming.ClientIdentityManager;
import com.talvazo.ejb.spark.naming.SparkEJBMetaData;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.enterprise.ejb.client.ApplicationException;
import com.talvazo.enterprise.ejb.client.ArrayEnumeration;
import com.talvazo.enterprise.ejb.client.RequestMethodCode;
import com.talvazo.enterprise.ejb.client.SystemError;
import com.talvazo.enterprise.ejb.client.SystemException;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

public class SparkEntityEJBHomeHandler extends SparkEJBHomeHandler {
    
    public SparkEntityEJBHomeHandler(ClientExecutors.ExecutorFactory executorFactory,SparkHandlerConfig handlerConfig,ClientIdentityManager identityMgr) {
        super(executorFactory,handlerConfig,identityMgr);
    }
    
    @Override
    protected Object findX(Method method, Object args[], Object proxy) throws Throwable {
        // No primary key is passed, because a home find does not target one bean instance.
        EJBInvocationRequest req = createEJBRequest(RequestMethodCode.EJB_HOME_FIND, method, args, null);
        InvocationResponse res = request(req,method);
        SparkEJBMetaData metaData = getHandlerConfig().getMetaData();
        switch( res.getResponseCode() ) {
            // Code 6 carries one primary key. A null key returns null instead of a proxy, and
            // nothing is registered.
            case 6 : {
                Object primKey = res.getResult();
                if(primKey == null){
                    return null;
                }
                // Object handlers differ from this home's config only in handler type, proxy
                // interface list and primary key.
                SparkHandlerConfig objectHandlerConfig =
                new SparkHandlerConfig(SparkHandlerType.EJBOBjectHandler,
                getEJBObjectProxyTypes(metaData),
                handlerConfig.getBeanContextKey(),
                metaData,
                primKey,
                handlerConfig.getAuth(),
                handlerConfig.getConnMgr());
                SparkEJBObjectHandler handler = SparkEJBObjectHandler
                .createEJBObjectHandler(executorFactory,objectHandlerConfig,identityMgr,getConn());
                // This cast requires the invoking proxy to be a SparkEJBHomeProxy, otherwise
                // ClassCastException is thrown before anything is registered.
                handler.setEJBHomeProxy((SparkEJBHomeProxy)proxy);
                // For deployment ID "Acct" and key 42 the registry key is "Acct:42", the same
                // string the remove methods pass to invalidateAllHandlers.
                registerHandler(metaData.getDeploymentID()+":"+primKey, handler);
                return handler.createEJBObjectProxy();
            }
            case 7 : {
                // The result array is rewritten in place. Each non-null key is replaced by its
                // proxy and null entries stay null, so the returned collection keeps the server's
                // order and size.
                Object[] primaryKeys = (Object[]) res.getResult();
                for(int i=0;i<primaryKeys.length;i++){
                    Object primKey = primaryKeys[i];
                    if(primKey != null){
                        SparkHandlerConfig objectHandlerConfig =
                        new SparkHandlerConfig(SparkHandlerType.EJBOBjectHandler,
                        getEJBObjectProxyTypes(metaData),
                        handlerConfig.getBeanContextKey(),
                        metaData,
                        primKey,
                        handlerConfig.getAuth(),
                        handlerConfig.getConnMgr());
                        SparkEJBObjectHandler handler = SparkEJBObjectHandler
                        .createEJBObjectHandler(executorFactory,objectHandlerConfig,identityMgr,getConn());
                        handler.setEJBHomeProxy((SparkEJBHomeProxy)proxy);
                        registerHandler(metaData.getDeploymentID()+":"+primKey, handler);
                        primaryKeys[i] = handler.createEJBObjectProxy();
                    }
                }
                // Arrays.asList wraps the same array in a fixed-size list, so callers cannot add
                // to or remove from the finder result.
                return Arrays.asList(primaryKeys);
            }
            // Code 20 is built exactly like code 7, but the proxies are returned as an
            // ArrayEnumeration instead of a List.
            case 20 :{
                Object[] primaryKeys = (Object[]) res.getResult();
                for(int i=0;i<primaryKeys.length;i++){
                    Object primKey = primaryKeys[i];
                    if(primKey != null){
                        SparkHandlerConfig objectHandlerConfig =
                        new SparkHandlerConfig(SparkHandlerType.EJBOBjectHandler,
                        getEJBObjectProxyTypes(metaData),
                        handlerConfig.getBeanContextKey(),metaData,
                        primKey,
                        handlerConfig.getAuth(),
                        handlerConfig.getConnMgr());
                        SparkEJBObjectHandler handler = SparkEJBObjectHandler
                        .createEJBObjectHandler(executorFactory,objectHandlerConfig,identityMgr,getConn());
                        handler.setEJBHomeProxy((SparkEJBHomeProxy)proxy);
                        registerHandler(metaData.getDeploymentID()+":"+primKey, handler);
                        primaryKeys[i] = handler.createEJBObjectProxy();
                    }
                }
                return new ArrayEnumeration(Arrays.asList(primaryKeys));
            }
            // For codes 9, 10 and 11 the result must be a Throwable, otherwise the cast throws
            // ClassCastException instead of the wrapped error.
            case 9: {
                throw new ApplicationException((Throwable) res.getResult());
            }
            case 10: {
                throw new SystemException((Throwable) res.getResult());
            }
            case 11: {
                throw new SystemError((Throwable)res.getResult());
            }
            // Any other code, including 4, which the remove methods accept, is treated as a
            // protocol error.
            default: {
                throw new RemoteException("Received invalid response code from server: "
                        +res.getResponseCode());
            }
        }
    }
    
    @Override
    protected Object removeByPrimaryKey(Method method, Object[] args, Object proxy) throws Throwable {

        // The key is the first argument, so an empty argument array fails with
        // ArrayIndexOutOfBoundsException. A null key is rejected before any request is sent.
        Object primKey = args[0];
        if(primKey == null){
            throw new NullPointerException("The primary key is null.");
        }
        EJBInvocationRequest req = createEJBRequest(RequestMethodCode.EJB_HOME_REMOVE_BY_PKEY, method, args, primKey);
        InvocationResponse res = request(req,method);

        switch( res.getResponseCode() ) {
            // Only code 4 counts as success. It returns null because the remove call has no
            // result.
            case 4: {
                 invalidateAllHandlers(getHandlerConfig().getMetaData().getDeploymentID()+":"+primKey);
                 return null;
            }
            case 9: {
                throw new ApplicationException((Throwable) res.getResult());
            }
            case 10: {
                throw new SystemException((Throwable) res.getResult());
            }
            case 11: {
                throw new SystemError((Throwable)res.getResult());
            }
            default: {
                throw new RemoteException("Received invalid response code from server: "
                        +res.getResponseCode());
            }
        }
    }

    @Override
    protected Object removeWithHandle(Method method, Object[] args, Object proxy) throws Throwable {
        // A null handle gives RemoteException, while a null EJB object or key found below gives
        // NullPointerException.
        if(args[0] == null){
            throw new RemoteException("Handler is null");
        }
        Handle handle = (Handle)args[0];
        // The primary key is taken on the client, through the handle's EJB object, so the same
        // registry key as in a find can be built.
        EJBObject ejbObject = handle.getEJBObject();
        if(ejbObject == null){
            throw new NullPointerException("The handle.getEJBObject() is null.");
        }
        Object primKey = ejbObject.getPrimaryKey();
        if(primKey == null){
            throw new NullPointerException("The handle.getEJBObject().getPrimaryKey() is null.");
        }
        // The full argument array, handle included, goes into the request, with the extracted key
        // as its primary key.
        EJBInvocationRequest req = createEJBRequest(RequestMethodCode.EJB_HOME_REMOVE_BY_HANDLE, method, args, primKey);
        InvocationResponse res = request(req,method);

        switch( res.getResponseCode() ) {
            // As in removeByPrimaryKey, handlers for "deploymentID:primaryKey" are invalidated
            // only after the server confirms with code 4.
            case 4: {
                 invalidateAllHandlers(getHandlerConfig().getMetaData().getDeploymentID()+":"+primKey);
                 return null;
            }
            case 9: {
                throw new ApplicationException((Throwable) res.getResult());
            }
            case 10: {
                throw new SystemException((Throwable) res.getResult());
            }
            case 11: {
                throw new SystemError((Throwable)res.getResult());
            }
            default: {
                throw new RemoteException("Received invalid response code from server: "
                        +res.getResponseCode());
            }
        }
    }

}
