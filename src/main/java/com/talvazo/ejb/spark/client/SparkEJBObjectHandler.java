/*
 * Handles calls on client proxies of EJB objects and EJB 3 business views. createEJBObjectHandler
 * chooses the stateful, entity or stateless subclass by bean type, and _invoke answers Object,
 * marker and EJBObject methods here or through the subclass hooks. Every other method is sent as a
 * business-method request carrying the primary key. The static result turns a server response into
 * a return value or into one of the carrier exceptions ApplicationException, SystemException and
 * SystemError, which both this handler and the home handler unwrap. The home proxy is either set
 * by the creating home or built lazily on the first getEJBHome and then cached.
 */
package com.talvazo.ejb.spark.client;

import com.talvazo.ejb.spark.EjbSparkUtil;
import com.talvazo.ejb.spark.SparkConnection;
import com.talvazo.ejb.spark.naming.ClientExecutors;
import com.talvazo.ejb.spark.naming.ClientIdentityManager;
import com.talvazo.ejb.spark.naming.SparkEJBMetaData;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.enterprise.ejb.client.ApplicationException;
import com.talvazo.enterprise.ejb.client.RequestMethodCode;
import com.talvazo.enterprise.ejb.client.SystemError;
import com.talvazo.enterprise.ejb.client.SystemException;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Objects;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;

/**
 * Handler of the client proxies of EJB objects and EJB 3 business views. Object and EJBObject
 * methods are answered here or by the subclass of the bean type; the others go to the server as
 * business methods.
 */
public abstract class SparkEJBObjectHandler extends SparkEJBInvocationHandler {

    protected ClientExecutors.ExecutorFactory executorFactory;

    /**
     * Null until the creating home sets it or the first getEJBHome builds it; after that, later
     * calls reuse the same proxy.
     */
    protected SparkEJBHomeProxy ejbHome;

    public SparkEJBObjectHandler(ClientExecutors.ExecutorFactory executorFactory, SparkHandlerConfig handlerConfig,
                                 ClientIdentityManager identityMgr) {
        super(handlerConfig, identityMgr);
        this.executorFactory = executorFactory;
    }

    /**
     * The handler for the bean type of the config's metadata (stateless and singleton beans
     * share one), on this connection (null picks one from the config's manager).
     */
    public static SparkEJBObjectHandler createEJBObjectHandler(ClientExecutors.ExecutorFactory executorFactory,
            SparkHandlerConfig handlerConfig, ClientIdentityManager identityMgr, SparkConnection conn) {
        SparkEJBObjectHandler handler;
        String beanType = handlerConfig.getMetaData().getBeanType();
        // Matching is by exact string: STATEFUL and BMP_ENTITY get their own handlers, and any
        // other value, null included, gets the stateless handler.
        if ("STATEFUL".equals(beanType)) {
            handler = new SparkStatefulEJBObjectHandler(executorFactory, handlerConfig, identityMgr);
        } else if ("BMP_ENTITY".equals(beanType)) {
            handler = new SparkEntityEJBObjectHandler(executorFactory, handlerConfig, identityMgr);
        } else {
            handler = new SparkStatelessEJBObjectHandler(executorFactory, handlerConfig, identityMgr);
        }
        handler.setConn(conn);
        return handler;
    }

    public SparkEJBObjectProxy createEJBObjectProxy() {
        try {
            Class[] interfaces = loadClasses(handlerConfig.getTypes());
            // As with homes, the configured types must include the SparkEJBObjectProxy name, or
            // the cast fails; the home's getEJBObjectProxyTypes adds it.
            return (SparkEJBObjectProxy) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), interfaces, this);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Failure to load the interfaces " + handlerConfig.getTypes() + "!", e);
        }
    }

    public void setEJBHomeProxy(SparkEJBHomeProxy ejbHome) {
        this.ejbHome = ejbHome;
    }

    /** The session id or entity key of this object; null for stateless and singleton beans. */
    public Object getPrimaryKey() {
        // This is also the key sent with every business-method request from _invoke.
        return handlerConfig.getPrimaryKey();
    }

    /** The key this handler is invalidated under when its object is removed. */
    public abstract Object getRegistryId();

    protected abstract Object getPrimaryKey(Method method, Object[] args, Object proxy) throws Throwable;

    protected abstract Object isIdentical(Method method, Object[] args, Object proxy) throws Throwable;

    protected abstract Object equals(Method method, Object[] args, Object proxy) throws Throwable;

    protected abstract Object remove(Method method, Object[] args, Object proxy) throws Throwable;

    @Override
    protected Object _invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class declaring = method.getDeclaringClass();
        try {
            if (declaring == Object.class) {
                if (method.equals(EQUALS)) {
                    // equals is left to the subclass, but hashCode below uses only the registry
                    // id, so a subclass's equals must treat two proxies as equal only when their
                    // registry ids are equal.
                    return equals(method, args, proxy);
                } else if (method.equals(HASHCODE)) {
                    // Objects.hashCode gives 0 when the registry id is null.
                    return Objects.hashCode(getRegistryId());
                }
                return toString();
            }
            if (declaring == SparkEJBObjectProxy.class) {
                // getEJBObjectHandler is the only method the marker declares, so the handler
                // returns itself.
                return this;
            }
            if (declaring == EJBObject.class) {
                switch (method.getName()) {
                    case "getHandle":
                        // The handle wraps the proxy itself, not this handler.
                        return new SparkEJBObjectHandle((SparkEJBObjectProxy) proxy);
                    case "getEJBHome":
                        return getEJBHome();
                    case "getPrimaryKey":
                        return getPrimaryKey(method, args, proxy);
                    case "isIdentical":
                        return isIdentical(method, args, proxy);
                    case "remove":
                        return remove(method, args, proxy);
                    default:
                        break;
                }
            }
            // Business methods of both EJB 2.x remote interfaces and EJB 3 views reach this point;
            // result expects code 4.
            EJBInvocationRequest req = createEJBRequest(RequestMethodCode.EJB_OBJECT_BUSINESS_METHOD, method, args, getPrimaryKey());
            return result(this, request(req, method), 4);
        } catch (ApplicationException e) {
            // The cause is the application exception the bean threw, rethrown unwrapped so the
            // caller sees its declared type.
            throw e.getCause();
        } catch (SystemException e) {
            // the server has discarded a stateful session after a system exception
            invalidateReference();
            throw convertException(e.getCause(), method);
        } catch (SystemError e) {
            // Unlike SystemException, a SystemError leaves the reference valid, for example after
            // an invalid response code.
            throw convertException(e.getCause(), method);
        }
    }

    private SparkEJBHomeProxy getEJBHome() {
        if (ejbHome == null) {
            // The home config lists the metadata's home class and the home marker, with no primary
            // key. It reuses this object's bean context key, auth, connection manager and
            // connection.
            SparkEJBMetaData metaData = handlerConfig.getMetaData();
            SparkHandlerConfig homeConfig = new SparkHandlerConfig(SparkHandlerType.EJBHomeHandler,
                    Arrays.asList(metaData.getHomeClass(), SparkEJBHomeProxy.class.getName()), handlerConfig.getBeanContextKey(),
                    metaData, null, handlerConfig.getAuth(), handlerConfig.getConnMgr());
            ejbHome = SparkEJBHomeHandler.createEJBHomeHandler(executorFactory, homeConfig, identityMgr, getConn())
                    .createEJBHomeProxy();
        }
        return ejbHome;
    }

    /**
     * The result of a response with the expected code. Other codes are thrown as the carrier
     * exceptions the handlers unwrap: 9 application exception, 10 system exception, 11 and
     * failures the server sent as exception responses (code 0) as errors.
     */
    static Object result(SparkEJBInvocationHandler handler, InvocationResponse res, int okCode) throws Throwable {
        Object result = res.getResult();
        if (res.isException()) {
            // The thrown value is first wrapped for the handler's exception view. Anything that is
            // then neither a RuntimeException nor a RemoteException is wrapped again, in a
            // RemoteException for the RMI view or an EJBException otherwise, so callers see only
            // unchecked or remote exceptions.
            Exception ex = EjbSparkUtil.wrapException((Throwable) result, handler.isRemoteExceptionView());
            if (!(ex instanceof RuntimeException || ex instanceof RemoteException)) {
                ex = handler.isRemoteExceptionView() ? new RemoteException(ex.getMessage(), ex) : new EJBException(ex);
            }
            throw new SystemError(ex);
        }
        int code = res.getResponseCode();
        // Example: a home create passes okCode 5, and a reply with code 5 returns its result. A
        // reply with code 4 to that create is not accepted and reaches the default branch below.
        if (code == okCode) {
            return result;
        }
        switch (code) {
            case 9:
                throw new ApplicationException((Throwable) result);
            case 10:
                throw new SystemException((Throwable) result);
            case 11:
                throw new SystemError((Throwable) result);
            default:
                // Any unexpected code, including an ok code that belongs to another kind of
                // request, becomes a SystemError holding a RemoteException whose message carries
                // the code.
                throw new SystemError(new RemoteException("Received invalid response code from server: " + code));
        }
    }
}
