/*
 * Handles calls on client dynamic proxies of EJB 2.x home interfaces. createEJBHomeHandler picks
 * the subclass by bean type, and createEJBHomeProxy binds the handler to a proxy of the configured
 * interfaces. _invoke then routes each call by declaring class and name: Object methods compare
 * deployment ids, EJBHome methods are answered here or passed to the abstract remove hooks,
 * create* calls go through create, find* calls go to findX, and every other method becomes a
 * home-method request. create builds an object handler that shares this home's connection and auth
 * and points back at the home proxy.
 */
package com.talvazo.ejb.spark.client;

import com.talvazo.ejb.spark.SparkConnection;
import com.talvazo.ejb.spark.naming.ClientExecutors;
import com.talvazo.ejb.spark.naming.ClientIdentityManager;
import com.talvazo.ejb.spark.naming.SparkEJBMetaData;
import com.talvazo.enterprise.ejb.client.ApplicationException;
import com.talvazo.enterprise.ejb.client.RequestMethodCode;
import com.talvazo.enterprise.ejb.client.SystemError;
import com.talvazo.enterprise.ejb.client.SystemException;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBHome;
import javax.ejb.Handle;

/**
 * Handler of the client proxies of EJB 2.x homes: create methods return object proxies, finders
 * and removals are left to the subclass of the bean type, other home methods go to the server.
 */
public abstract class SparkEJBHomeHandler extends SparkEJBInvocationHandler {

    /**
     * Handed on to every object handler this home creates, so its objects use the same executor
     * factory as the home.
     */
    protected ClientExecutors.ExecutorFactory executorFactory;

    public SparkEJBHomeHandler(ClientExecutors.ExecutorFactory executorFactory, SparkHandlerConfig handlerConfig,
                               ClientIdentityManager identityMgr) {
        super(handlerConfig, identityMgr);
        this.executorFactory = executorFactory;
    }

    /**
     * The handler for the bean type of the config's metadata, on this connection (null picks one
     * from the config's manager).
     */
    public static SparkEJBHomeHandler createEJBHomeHandler(ClientExecutors.ExecutorFactory executorFactory,
            SparkHandlerConfig handlerConfig, ClientIdentityManager identityMgr, SparkConnection conn) {
        SparkEJBHomeHandler handler;
        // Only the exact string BMP_ENTITY gets the entity handler; every other bean type, null
        // included, gets the session handler.
        if ("BMP_ENTITY".equals(handlerConfig.getMetaData().getBeanType())) {
            handler = new SparkEntityEJBHomeHandler(executorFactory, handlerConfig, identityMgr);
        } else {
            handler = new SparkSessionEJBHomeHandler(executorFactory, handlerConfig, identityMgr);
        }
        handler.setConn(conn);
        return handler;
    }

    public SparkEJBHomeProxy createEJBHomeProxy() {
        try {
            // handlerConfig.getTypes() must include the SparkEJBHomeProxy name, because a proxy
            // implements only the listed interfaces; otherwise the cast on the next line throws
            // ClassCastException.
            Class[] interfaces = loadClasses(handlerConfig.getTypes());
            return (SparkEJBHomeProxy) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), interfaces, this);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Failure to load the interfaces " + handlerConfig.getTypes() + "!", e);
        }
    }

    /** The interfaces of the objects this home creates: the remote interface and the marker. */
    protected List<String> getEJBObjectProxyTypes(SparkEJBMetaData metaData) {
        // The marker is added so that createEJBObjectProxy's cast to SparkEJBObjectProxy holds for
        // every object this home creates.
        List<String> types = new ArrayList<String>();
        types.add(metaData.getRemoteClass());
        types.add(SparkEJBObjectProxy.class.getName());
        return types;
    }

    protected abstract Object findX(Method method, Object[] args, Object proxy) throws Throwable;

    protected abstract Object removeByPrimaryKey(Method method, Object[] args, Object proxy) throws Throwable;

    protected abstract Object removeWithHandle(Method method, Object[] args, Object proxy) throws Throwable;

    @Override
    protected Object _invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Class declaring = method.getDeclaringClass();
        SparkEJBMetaData metaData = handlerConfig.getMetaData();
        try {
            if (declaring == Object.class) {
                if (method.equals(EQUALS)) {
                    // Two home proxies are equal when their deployment ids match, whatever their
                    // connection or auth. This agrees with hashCode below, which hashes only the
                    // deployment id.
                    return args[0] instanceof SparkEJBHomeProxy && metaData.getDeploymentID().equals(
                            ((SparkEJBHomeProxy) args[0]).getEJBHomeHandler().getHandlerConfig().getMetaData().getDeploymentID());
                } else if (method.equals(HASHCODE)) {
                    return metaData.getDeploymentID().hashCode();
                }
                return toString();
            }
            if (declaring == SparkEJBHomeProxy.class) {
                // getEJBHomeHandler is the only method SparkEJBHomeProxy declares itself, so the
                // handler returns itself.
                return this;
            }
            if (declaring == EJBHome.class) {
                switch (name) {
                    case "getEJBMetaData":
                        // The metadata is given this proxy as its home before it is returned, so
                        // its getEJBHome yields the very proxy that was called.
                        metaData.setEJBHome((EJBHome) proxy);
                        return metaData;
                    case "getHomeHandle":
                        return new SparkEJBHomeHandle((SparkEJBHomeProxy) proxy);
                    case "remove":
                        // The runtime type of the argument chooses the remove overload's hook, so
                        // a null argument goes to removeByPrimaryKey.
                        return args[0] instanceof Handle ? removeWithHandle(method, args, proxy)
                                : removeByPrimaryKey(method, args, proxy);
                    default:
                        break;
                }
            }
            // Matching is by name prefix only, so any home method whose name starts with create or
            // find is handled as a create or a finder.
            if (name.startsWith("create")) {
                return create(method, args, proxy);
            }
            if (name.startsWith("find")) {
                return findX(method, args, proxy);
            }
            // Any remaining home method is sent without a primary key, and result expects response
            // code 4 for it.
            EJBInvocationRequest req = createEJBRequest(RequestMethodCode.EJB_HOME_METHOD, method, args, null);
            return SparkEJBObjectHandler.result(this, request(req, method), 4);
        } catch (ApplicationException e) {
            throw e.getCause();
        } catch (SystemException e) {
            throw convertException(e.getCause(), method);
        } catch (SystemError e) {
            throw convertException(e.getCause(), method);
        }
    }

    /**
     * Creates the object on the server; the proxy is built on the primary key it answers with
     * (the session id of a stateful bean, null for a stateless one).
     */
    protected Object create(Method method, Object[] args, Object proxy) throws Throwable {
        EJBInvocationRequest req = createEJBRequest(RequestMethodCode.EJB_HOME_CREATE, method, args, null);
        // Here result expects code 5, and the result it returns is the key the object proxy is
        // built on.
        Object primaryKey = SparkEJBObjectHandler.result(this, request(req, method), 5);
        SparkEJBMetaData metaData = handlerConfig.getMetaData();
        // The object config copies the bean context key, auth and connection manager from this
        // home, so the object is addressed the same way as its home.
        SparkHandlerConfig objectConfig = new SparkHandlerConfig(SparkHandlerType.EJBOBjectHandler,
                getEJBObjectProxyTypes(metaData), handlerConfig.getBeanContextKey(), metaData, primaryKey,
                handlerConfig.getAuth(), handlerConfig.getConnMgr());
        SparkEJBObjectHandler handler = SparkEJBObjectHandler.createEJBObjectHandler(executorFactory, objectConfig, identityMgr, getConn());
        // With the home proxy set, the object's getEJBHome returns this proxy instead of building
        // a new home handler.
        handler.setEJBHomeProxy((SparkEJBHomeProxy) proxy);
        return handler.createEJBObjectProxy();
    }
}
