/*
 * Abstract base for dynamic-proxy handlers that send EJB method calls to a server over connections
 * from a ConnectionManager. invoke rejects every call once the reference is marked invalid and
 * otherwise passes to the subclass hook _invoke. Subclasses build a request with createEJBRequest
 * and hand it to request, which resolves the interface id, chooses a connection and retries on
 * another one when failover allows. invokeOnConn and doInvokeOnConn attach the client identity and
 * retry once after an identity error. A static registry of weak references lets
 * invalidateAllHandlers mark every live handler for a key as invalid, and convertException maps
 * exceptions between the RMI and local EJB forms.
 */
package com.talvazo.ejb.spark.client;

import com.talvazo.ejb.spark.ConnectionDescriptor;
import com.talvazo.ejb.spark.ConnectionManager;
import com.talvazo.ejb.spark.EjbLocator;
import com.talvazo.ejb.spark.EjbSparkUtil;
import com.talvazo.ejb.spark.RecvResponseFailException;
import com.talvazo.ejb.spark.SendRequestFailException;
import com.talvazo.ejb.spark.SparkClientContext;
import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.SparkConnection;
import com.talvazo.ejb.spark.SparkProtocol;
import com.talvazo.ejb.spark.naming.AuthenticationInfo;
import com.talvazo.ejb.spark.naming.ClientIdentityManager;
import com.talvazo.ejb.spark.naming.SparkEJBMetaData;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.enterprise.ejb.client.ClientLoginContext;
import com.talvazo.enterprise.ejb.client.RequestMethodCode;
import com.talvazo.enterprise.ejb.core.security.SecurityLoginException;
import com.talvazo.enterprise.ejb.util.LogCategory;
import com.caucho.services.server.AbstractSkeleton;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.AccessLocalException;
import javax.ejb.EJBAccessException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.EJBTransactionRolledbackException;
import javax.ejb.NoSuchEJBException;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

/**
 * Serialization goes through writeReplace, so only the handler config is written and transient
 * state such as the remoteInterfaces cache and the invalid flag is not carried over.
 */
public abstract class SparkEJBInvocationHandler implements Serializable, InvocationHandler {

    protected static final Logger _logger = Logger.getLogger(LogCategory.EJB.getName());

    private static final String[] objectMethodNames = new String[]{"equals_Object", "hashCode", "toString"};

    protected SparkHandlerConfig handlerConfig;

    /**
     * Lazily filled by isRemoteExceptionView; null means the configured types have not yet been
     * loaded.
     */
    protected transient Class[] remoteInterfaces;

    /**
     * For stateful beans this connection is reused across calls; for stateless beans request
     * replaces it on every call.
     */
    private SparkConnection conn;

    /**
     * Chooses the exception family for failures: true gives RMI exceptions such as
     * MarshalException, false gives EJBException and its local variants.
     */
    protected boolean remoteExceptionView;

    private boolean txCoordinator = false;

    /**
     * Resolved once during class initialization; a lookup failure surfaces as
     * IllegalStateException and prevents the class from initializing.
     */
    protected static final Method EQUALS
            = getMethod(Object.class, "equals", Object.class);

    protected static final Method HASHCODE
            = getMethod(Object.class, "hashCode");

    protected static final Method TOSTRING
            = getMethod(Object.class, "toString");
    /**
     * One lock for all keys, guarding the plain HashSets stored in liveHandleRegistry; the map is
     * concurrent but its values are not.
     */
    private static final ReentrantLock registryLock
            = new ReentrantLock();
    /**
     * Holds weak references, so registering a handler does not keep it reachable; cleared
     * references are skipped when the key is invalidated.
     */
    protected static final ConcurrentMap<Object, Set<WeakReference<SparkEJBInvocationHandler>>> liveHandleRegistry
            = new ConcurrentHashMap<Object, Set<WeakReference<SparkEJBInvocationHandler>>>();
    /**
     * Nothing in this class sets it back to false, so once invalidated every later invoke on this
     * handler throws.
     */
    protected transient AtomicBoolean isInvalidReference = new AtomicBoolean(false);
    /**
     * Caches client identities per authentication info and connection; read by getClientIdentity
     * and cleared by invokeOnConn.
     */
    protected ClientIdentityManager identityMgr;

    public SparkEJBInvocationHandler(SparkHandlerConfig handlerConfig, ClientIdentityManager identityMgr) {
        this.handlerConfig = handlerConfig;
        this.identityMgr = identityMgr;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object... args) throws Throwable {
        // The exception type follows the invoked method's interface: methods of java.rmi.Remote
        // interfaces get NoSuchObjectException, all others NoSuchEJBException.
        if (isInvalidReference.get()) {
            if (Remote.class.isAssignableFrom(method.getDeclaringClass())) {
                throw new NoSuchObjectException("reference is invalid");
            } else {
                throw new NoSuchEJBException("reference is invalid");
            }
        }
        return _invoke(proxy, method, args);
    }

    protected abstract Object _invoke(Object proxy, Method method, Object[] args) throws Throwable;

    private boolean isStateless() {
        return handlerConfig.getMetaData().isStatelessSession();
    }

    public SparkHandlerConfig getHandlerConfig() {
        return handlerConfig;
    }

    public ConnectionManager getConnectionManager() {
        return handlerConfig.getConnMgr();
    }

    public SparkConnection getConn() {
        return conn;
    }

    /**
     * A null argument makes the handler pick its own connection and immediately mark it released,
     * so the handler holds it without keeping it taken; request later calls connectionTaken on it
     * for stateful calls.
     */
    public void setConn(SparkConnection conn) {
        if (null == conn) {
            ConnectionManager connMgr = handlerConfig.getConnMgr();
            conn = connMgr.select(false);
            conn.connectionReleased();
        }
        this.conn = conn;
    }

    public boolean isTxCoordinator() {
        return txCoordinator;
    }

    public void setTxCoordinator(boolean txCoordinator) {
        this.txCoordinator = txCoordinator;
    }

    public void setRemoteExceptionView(boolean remoteExceptionView) {
        this.remoteExceptionView = remoteExceptionView;
    }

    /**
     * The first call loads the configured type names and caches them, then derives the flag from
     * them, overwriting any value given to the setter. On ClassNotFoundException it logs, returns
     * false and caches nothing, so the next call tries again.
     */
    public boolean isRemoteExceptionView() {
        if (null != remoteInterfaces) {
            return remoteExceptionView;
        }
        try {
            remoteInterfaces = loadClasses(handlerConfig.getTypes());
        } catch (ClassNotFoundException ex) {
            _logger.log(Level.WARNING, String.format("Failure to determine whether has remote view interface in classes %s!", handlerConfig.getTypes()), ex);
            return false;
        }
        remoteExceptionView = hasRemoteViewInterfaces(remoteInterfaces);
        return remoteExceptionView;
    }

    /**
     * Uses the calling thread's context class loader; the result keeps the input order, and the
     * first unknown name aborts the whole load.
     */
    public Class[] loadClasses(List<String> types) throws ClassNotFoundException {
        List<Class> classes = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String type : types) {
            classes.add(loader.loadClass(type));
        }
        return classes.toArray(new Class[classes.size()]);
    }

    /**
     * True as soon as one class extends EJBObject or EJBHome; a null or empty array gives false.
     */
    public static boolean hasRemoteViewInterfaces(Class[] remoteInterfaces) {
        if (null != remoteInterfaces) {
            for (Class interfaze : remoteInterfaces) {
                if (EJBObject.class.isAssignableFrom(interfaze)
                        || EJBHome.class.isAssignableFrom(interfaze)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Serialization writes a SparkHandlerResovler holding only the handler config; the connection,
     * the flags and the identity manager are not written.
     */
    public Object writeReplace() throws ObjectStreamException {
        return new SparkHandlerResovler(handlerConfig);
    }

    /**
     * Includes conn, which request may replace during a call, so the hash of the same handler can
     * differ before and after an invocation.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 59 * hash + Objects.hashCode(this.handlerConfig);
        hash = 59 * hash + Objects.hashCode(this.conn);
        hash = 59 * hash + (this.remoteExceptionView ? 1 : 0);
        hash = 59 * hash + (this.txCoordinator ? 1 : 0);
        return hash;
    }

    /**
     * Requires the exact same runtime class, so handlers of different subclasses are never equal
     * even with the same config and connection.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SparkEJBInvocationHandler other = (SparkEJBInvocationHandler) obj;
        if (!Objects.equals(this.handlerConfig, other.handlerConfig)) {
            return false;
        }
        if (!Objects.equals(this.conn, other.conn)) {
            return false;
        }
        if (this.remoteExceptionView != other.remoteExceptionView) {
            return false;
        }
        if (this.txCoordinator != other.txCoordinator) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "SparkProxy{" + "types=" + handlerConfig.getTypes() + ", beanContextKey=" + Arrays.toString(handlerConfig.getBeanContextKey()) + ", isHome=" + handlerConfig.isHomeHandler() + ", isStateless=" + isStateless() + ", connMgr=" + handlerConfig.getConnMgr() + ", conn=" + conn + ", remoteExceptionView=" + remoteExceptionView + '}';
    }

    public String getProviderUrl() {
        if (conn != null) {
            SparkProtocol protocol = conn.getDescriptor().protocol;
            String host = conn.getTarget().getConnectionInfo().getHost();
            int port = conn.getTarget().getConnectionInfo().getPort();
            if (protocol == SparkProtocol.TCP) {
                return "sparkTCP://" + host + ":" + port;
            } else if (protocol == SparkProtocol.HTTP) {
                return "sparkHTTP://" + host + ":" + port;
            }
        }
        return null;
    }

    /**
     * Maps the method's declaring type to one of the bean's own interfaces, trying home, then
     * remote, then each business interface, and returning the first that the declaring type is
     * assignable from. For toString, declared by Object, the home class is returned if there is
     * one, since Object is assignable from every class. With no match the declaring type itself is
     * used.
     */
    private Class resolveInterfaceClass(SparkEJBMetaData metaData, Class methodDeclaringClass) {
        Class homeClass = metaData.getHomeInterfaceClass();
        if (null != homeClass) {
            if (methodDeclaringClass.isAssignableFrom(homeClass)) {
                return homeClass;
            }
        }
        Class remoteClass = metaData.getRemoteInterfaceClass();
        if (null != remoteClass) {
            if (methodDeclaringClass.isAssignableFrom(remoteClass)) {
                return remoteClass;
            }
        }
        for (Class businessClass : metaData.getBusinessInterfaceClasses()) {
            if (methodDeclaringClass.isAssignableFrom(businessClass)) {
                return businessClass;
            }
        }
        return methodDeclaringClass;
    }

    /**
     * Sends one invocation and returns its response. preInvoke and the postInvoke in finally
     * bracket the whole call, so the client context is reset even when an exception escapes.
     */
    protected InvocationResponse request(EJBInvocationRequest req, Method method) throws Exception {
        ConnectionManager connMgr = handlerConfig.getConnMgr();
        SparkClientContext.preInvoke(connMgr);
        try {
            boolean remoteViewEx = isRemoteExceptionView();
            Class methodDeclaringClass = method.getDeclaringClass();
            SparkEJBMetaData metaData = handlerConfig.getMetaData();
            Class interfaceClass = resolveInterfaceClass(metaData, methodDeclaringClass);
            int interfaceId = metaData.getInterfaceId(interfaceClass.getCanonicalName());
            // -1 means the metadata has no id for the resolved interface; this is reported in the
            // exception family chosen by the view.
            if (interfaceId == -1) {
                if (remoteViewEx) {
                    throw new MarshalException("Invalid ejb remote interface: " + methodDeclaringClass.getSimpleName() + "!");
                } else {
                    throw new EJBException("Invalid ejb remote interface: " + methodDeclaringClass.getSimpleName() + "!");
                }
            }
            EjbLocator locator = new EjbLocator(handlerConfig.getBeanContextKey(), interfaceId);
            boolean needRetry = false;
            Exception prevEx = null;
            SparkConnection prevConn = null;
            int loop = 0;
            // One attempt per connection plus two: with 3 connections up to 5 attempts run, and
            // the sixth pass throws with the last failure as cause.
            int maxLoops = connMgr.size() + 2;
            while (true) {
                if (++loop > maxLoops) {
                    if (remoteViewEx) {
                        throw new MarshalException("Can't send request through connection " + conn + ". ", prevEx);
                    } else {
                        throw new EJBException("Can't send request through connection  " + conn + ". ", prevEx);
                    }
                }
                SparkConnection localConn = conn;
                // Stateless calls and retries take a freshly selected connection and store it in
                // conn; a stateful first attempt stays on the current connection and marks it
                // taken.
                if (isStateless() || needRetry) {
                    localConn = connMgr.select(false);
                    conn = localConn;
                } else {
                    conn.connectionTaken();
                }
                // select returns null when no connection is available; the previous failure, if
                // any, becomes the cause.
                if (null == localConn) {
                    if (remoteViewEx) {
                        throw new MarshalException("No available connection. " + connMgr, prevEx);
                    } else {
                        throw new EJBException("No available connection. " + connMgr, prevEx);
                    }
                }
                // Publishes the chosen connection in the client context for the duration of this
                // attempt.
                SparkClientContext.setConnection(localConn);
                if (_logger.isLoggable(Level.FINEST)) {
                    _logger.log(Level.FINEST, "Remote invocation uses connection {0}.", localConn);
                }
                try {
                    if (needRetry) {
                        String methodName = method.getName();
                        _logger.log(Level.WARNING, String.format("Failure to invoke %s of %s use connection %s, retry invocation use connection %s!\nPervious error on connection %s:", methodName, methodDeclaringClass.getName(), prevConn, localConn, prevConn), prevEx);
                    }
                    return invokeOnConn(locator, req, localConn);
                } catch (Throwable ex) {
                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.log(Level.FINE, "IO exception occurred on connection " + localConn + ".", ex);
                    }
                    // Send and receive failures are reported to the manager so the connection can
                    // be marked bad. A failed send retries whenever the descriptor allows
                    // failover; a failed receive retries only when both failover and
                    // heuristicRetry are set.
                    if (ex instanceof SendRequestFailException
                            || ex instanceof RecvResponseFailException) {
                        connMgr.report(localConn);
                        ConnectionDescriptor descriptor = connMgr.getDescriptor();
                        needRetry = ex instanceof RecvResponseFailException ? descriptor.failover && descriptor.heuristicRetry : descriptor.failover;
                        if (!needRetry) {
                            throw EjbSparkUtil.wrapException(ex, remoteViewEx);
                        } else {
                            // The cause, not the wrapper, is kept for the warning on the next
                            // attempt and as the cause of the final exception once attempts run
                            // out.
                            prevEx = (Exception) ex.getCause();
                            prevConn = localConn;
                        }
                    } else {
                        // Other communication failures are also reported to the manager but never
                        // retried; every other throwable is wrapped and rethrown immediately.
                        if (ex instanceof SparkCommunicationException) {
                            connMgr.report(localConn);
                        }
                        throw EjbSparkUtil.wrapException(ex, remoteViewEx);
                    }
                }
            }
        } finally {
            SparkClientContext.postInvoke();
        }
    }

    /**
     * A login failure is handled the same way whether thrown directly or nested in an exception
     * result. The retry after error code 0 goes straight to doInvokeOnConn, so its result is not
     * checked again and a second failure reaches the caller unchanged.
     */
    protected InvocationResponse invokeOnConn(EjbLocator locator, EJBInvocationRequest req, SparkConnection requestConn) throws Throwable {
        try {
            InvocationResponse res = doInvokeOnConn(locator, req, requestConn);
            // response code 3 carries an exception as its result
            if (res.getResponseCode() == 3) {
                SecurityLoginException ex = findSecurityLoginException((Throwable) res.getResult());
                if (null != ex) {
                    throw ex;
                }
            }
            return res;
        } catch (SecurityLoginException loginEx) {
            // error code 0: drop the cached identity and retry once
            if (0 == loginEx.getErrorCode()) {
                identityMgr.removeClientIdentity(handlerConfig.getAuth(), requestConn);
                return doInvokeOnConn(locator, req, requestConn);
            } else {
                throw loginEx;
            }
        }
    }

    /**
     * Walks the cause chain and returns the first SecurityLoginException, or null; the walk stops
     * at a missing cause or at an exception that names itself as its cause.
     */
    private SecurityLoginException findSecurityLoginException(Throwable th) {
        Throwable cause = th;
        while (null != cause) {
            if (cause instanceof SecurityLoginException) {
                return (SecurityLoginException)cause;
            }
            Throwable nextCause = cause.getCause();
            if (null == nextCause || cause.equals(nextCause)) {
                break;
            }
            cause = nextCause;
        }
        return null;
    }

    /**
     * The identity is set on the request only when one exists; the descriptor's trafficControl
     * flag chooses between tcInvoke and plain invoke on the same connection.
     */
    protected InvocationResponse doInvokeOnConn(EjbLocator locator, EJBInvocationRequest req, SparkConnection requestConn) throws Throwable {
        Object clientIdentity = getClientIdentity(requestConn);
        if (clientIdentity != null) {
            req.setClientIdentity(clientIdentity);
        }
        ConnectionManager connMgr = handlerConfig.getConnMgr();
        if (connMgr.getDescriptor().trafficControl) {
            return (InvocationResponse) requestConn.tcInvoke(locator, req);
        } else {
            return (InvocationResponse) requestConn.invoke(locator, req);
        }
    }

    /**
     * With configured authentication, a cached identity for this auth and connection is reused, or
     * a login is performed to obtain one; without it, any identity from ClientLoginContext for the
     * connection is used. Returns null when neither yields one.
     */
    protected Object getClientIdentity(SparkConnection requestConn) throws Throwable {
        AuthenticationInfo auth = handlerConfig.getAuth();
        if (auth != null) {
            Object clientIdentity = identityMgr.getClientIdentity(auth, requestConn);
            if (clientIdentity == null) {
                clientIdentity = identityMgr.login(auth, requestConn);
            }
            return clientIdentity;
        } else {
            Object identity = ClientLoginContext.getIdentity(requestConn);
            if (identity != null) {
                return identity;
            }
        }
        return null;
    }

    protected void invalidateReference() {
        isInvalidReference.set(true);
    }

    /**
     * The key's set is removed from the map before locking, so later registrations for the key
     * start a new set; then every handler still reachable is marked invalid and the old set is
     * emptied.
     */
    protected static void invalidateAllHandlers(Object key) {
        Set<WeakReference<SparkEJBInvocationHandler>> set = liveHandleRegistry.remove(key);
        if (set == null) {
            return;
        }
        final ReentrantLock lock = registryLock;
        lock.lock();
        try {
            for (WeakReference<SparkEJBInvocationHandler> ref : set) {
                SparkEJBInvocationHandler handler = ref.get();
                if (handler != null) {
                    handler.invalidateReference();
                }
            }
            set.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * putIfAbsent settles a race between two threads creating a set for the same key: the loser
     * adopts the set already stored. The add happens under the shared lock because the set is a
     * plain HashSet.
     */
    protected static void registerHandler(Object key, SparkEJBInvocationHandler handler) {
        Set<WeakReference<SparkEJBInvocationHandler>> set = liveHandleRegistry.get(key);
        if (set == null) {
            set = new HashSet<>();
            Set<WeakReference<SparkEJBInvocationHandler>> current = liveHandleRegistry.putIfAbsent(key, set);
            if (current != null) {
                set = current;
            }
        }
        final ReentrantLock lock = registryLock;
        lock.lock();
        try {
            set.add(new WeakReference<>(handler));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Class.getMethod finds public methods only, including inherited ones; lookup failures become
     * IllegalStateException.
     */
    protected static Method getMethod(Class cls, String method, Class... params) {
        try {
            return cls.getMethod(method, params);
        } catch (NoSuchMethodException nse) {
            throw new IllegalStateException("Cannot find method: " + cls.getName() + "." + method, nse);
        } catch (ExceptionInInitializerError eiie) {
            throw new IllegalStateException("Invalid parameters for method: "
                    + cls.getName() + "." + method + " : " + Arrays.toString(params), eiie);
        }
    }

    /**
     * For methods of non-Remote interfaces, RemoteException subtypes are turned into their local
     * EJB counterparts, each keeping the original's cause or, without one, the original itself.
     * Otherwise a remote view turns EJBAccessException into AccessException, and a local view
     * turns EJBTransactionRolledbackException into TransactionRolledbackLocalException; anything
     * else is returned unchanged.
     */
    protected Throwable convertException(Throwable e, Method method) {
        if (!Remote.class.isAssignableFrom(method.getDeclaringClass()) && e instanceof RemoteException) {
            if (e instanceof TransactionRequiredException) {
                return new TransactionRequiredLocalException(e.getMessage()).initCause(getCause(e));
            }
            if (e instanceof TransactionRolledbackException) {
                return new TransactionRolledbackLocalException(e.getMessage()).initCause(getCause(e));
            }
            if (e instanceof NoSuchObjectException) {
                if (Remote.class.isAssignableFrom(method.getDeclaringClass())) {
                    return e;
                }
                return new NoSuchEJBException(e.getMessage()).initCause(getCause(e));
            }
            if (e instanceof AccessException) {
                return new AccessLocalException(e.getMessage()).initCause(getCause(e));
            }
            // Any RemoteException not matched above becomes a plain EJBException.
            return new EJBException(e.getMessage()).initCause(getCause(e));
        }

        boolean remoteViewEx = isRemoteExceptionView();

        if (remoteViewEx && e instanceof EJBAccessException) {
            if (e.getCause() instanceof Exception) {
                return new AccessException(e.getMessage(), (Exception) e.getCause());
            } else {
                return new AccessException(e.getMessage());
            }
        }

        if (!remoteViewEx && e instanceof EJBTransactionRolledbackException) {
            return new TransactionRolledbackLocalException(e.getMessage()).initCause(getCause(e));
        }
        return e;
    }

    /**
     * Returns the direct cause when present, otherwise the exception itself; null yields null.
     */
    protected static Throwable getCause(Throwable e) {
        if (null == e) {
            return e;
        }
        if (null != e.getCause()) {
            return e.getCause();
        }
        return e;
    }

    /**
     * The method name sent is the one produced by Hessian's AbstractSkeleton.mangleName in its
     * short form, not the plain Java name; args and primary key are stored as given.
     */
    protected static EJBInvocationRequest createEJBRequest(RequestMethodCode requestMethod, Method method, Object[] args, Object primaryKey) {
        final EJBInvocationRequest invocationRequest = new EJBInvocationRequest();
        invocationRequest.setRequestMethodCode(requestMethod.getCode());
        invocationRequest.setMethodName(AbstractSkeleton.mangleName(method, false));
        invocationRequest.setArgs(args);
        invocationRequest.setPrimaryKey(primaryKey);
        return invocationRequest;
    }
}
