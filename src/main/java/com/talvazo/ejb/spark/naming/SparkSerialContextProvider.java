/*
 * Client-side JNDI provider that sends naming operations over a pooled set of Spark connections
 * and turns each server reply into a usable object. Providers are cached per connection descriptor
 * through soft references, so callers with the same descriptor share one instance until the
 * collector clears it or removeCache drops it. Every naming operation goes through invoke, which
 * picks a connection, may consult a lookup cache shared by all providers, sends the request and,
 * when failover is on, retries after transport failures. handleResponse maps the numeric response
 * code to a returned value, an EJB proxy, a child context or a thrown NamingException. Identity
 * manager and authentication info are read when proxies and subcontexts are built, so they should
 * be set before lookups that create them.
 */
package com.talvazo.ejb.spark.naming;

import com.talvazo.ejb.spark.ConnectionDescriptor;
import com.talvazo.ejb.spark.ConnectionManager;
import com.talvazo.ejb.spark.RecvResponseFailException;
import com.talvazo.ejb.spark.SendRequestFailException;
import com.talvazo.ejb.spark.SparkClientContext;
import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.SparkConnection;
import com.talvazo.ejb.spark.client.SparkEJBHomeHandler;
import com.talvazo.ejb.spark.client.SparkEJBHomeProxy;
import com.talvazo.ejb.spark.client.SparkEJBObjectHandler;
import com.talvazo.ejb.spark.client.SparkEJBObjectProxy;
import com.talvazo.ejb.spark.client.SparkHandlerConfig;
import com.talvazo.ejb.spark.client.SparkHandlerType;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.enterprise.ejb.client.ConnectionFactoryMetaData;
import com.talvazo.enterprise.ejb.client.DataSourceMetaData;
import com.talvazo.enterprise.ejb.client.DestinationMetaData;
import com.talvazo.enterprise.ejb.client.JNDIContext;
import com.talvazo.enterprise.ejb.client.WsMetaData;
import com.talvazo.enterprise.ejb.util.LogCategory;
import com.caucho.services.server.AbstractSkeleton;

import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;

/**
 * The SparkSerialContextProvider class is responsible to lookup the EJB & get the SparkEJBHandler & EJBHome stubs.
 *
 */
public class SparkSerialContextProvider implements SerialContextProvider {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());
    /**
     * Keyed by the descriptor stored under SPARK_CONN_DESCRIPTOR; a soft reference lets an idle
     * provider be reclaimed under memory pressure, after which the next getProvider builds a
     * replacement.
     */
    private static ConcurrentHashMap<ConnectionDescriptor, SoftReference<SparkSerialContextProvider>> providerCache = new ConcurrentHashMap<ConnectionDescriptor, SoftReference<SparkSerialContextProvider>>();
    /**
     * Static, so every provider shares it; entries are keyed by the target's connection info plus
     * the looked-up name, and two providers reaching the same target see each other's cached
     * lookups.
     */
    private static JndiServiceCacheManager cacheManager = new JndiServiceCacheManager();
    
    private final Hashtable environment;
    private final ConnectionDescriptor descriptor;
    private final ConnectionManager connectionManager;
    private ClientIdentityManager identityManager;
    private AuthenticationInfo auth;

    /**
     * Returns the cached provider if its reference is still alive, otherwise builds one and stores
     * it. Concurrent callers that both miss may each build a provider, and the later put replaces
     * the earlier entry. Any failure is logged and turned into a null return, so callers must
     * check for null; for example a missing descriptor gives a null key, ConcurrentHashMap.get
     * rejects it with NullPointerException, and null comes back.
     */
    public static SparkSerialContextProvider getProvider(Hashtable env) {
        try {
            ConnectionDescriptor key = (ConnectionDescriptor) env.get("SPARK_CONN_DESCRIPTOR");
            SoftReference<SparkSerialContextProvider> providerRef = providerCache.get(key);
            SparkSerialContextProvider provider = null;
            if (providerRef != null) {
                provider = providerRef.get();
            }
            if (provider == null) {
                provider = new SparkSerialContextProvider(env);
                providerCache.put(key, new SoftReference<>(provider));
            }
            return provider;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred. Returning null provider.", ex);
            return null;
        }
    }

    /**
     * Only drops the cache entry; providers already handed out keep their connection manager, and
     * the next getProvider for this descriptor builds a fresh one.
     */
    public static void removeCache(ConnectionDescriptor descriptor) {
        providerCache.remove(descriptor);
    }

    /**
     * Any failure reading the descriptor or creating the connection manager is wrapped in a
     * RemoteException carrying the cause in detail, which getProvider then logs.
     */
    private SparkSerialContextProvider(Hashtable env) throws RemoteException {
        this.environment = env;
        try {
            this.descriptor = (ConnectionDescriptor) env.get("SPARK_CONN_DESCRIPTOR");
            this.connectionManager = ConnectionManager.create(descriptor);
        } catch (Exception e) {
            RemoteException rEx = new RemoteException();
            rEx.detail = e;
            throw rEx;
        }
    }

    public ClientIdentityManager getIdentityManager() {
        return identityManager;
    }

    /**
     * The value is passed into proxy handlers and subcontexts when they are created, so changing
     * it later does not affect objects already returned.
     */
    public void setIdentityManager(ClientIdentityManager identityManager) {
        this.identityManager = identityManager;
    }

    public AuthenticationInfo getAuth() {
        return auth;
    }

    public void setAuth(AuthenticationInfo auth) {
        this.auth = auth;
    }

    /**
     * Boolean.valueOf is true only for the text "true" in any case; a missing key gives null and
     * so false. The caller's table is held by reference and checked on every lookup, so a later
     * change to it takes effect at once.
     */
    private boolean isCacheEnabled() {
        return this.environment != null && Boolean.valueOf((String) this.environment.get("com.talvazo.jndi.cache.enabled"));
    }

    @Override
    public Object lookup(String name) throws NamingException {
        return invoke("lookup", new Object[]{name});
    }

    /**
     * Retries only on transport failures and only when the descriptor enables failover; naming
     * errors and anything else end the call on the first attempt.
     */
    private Object invoke(String method, Object[] args) throws NamingException {
        Throwable prevEx = null;
        // The cap is the pool size plus two; with three connections, attempts one to five proceed
        // and the sixth selection throws, so at most five requests are sent.
        for (int loop = 0, maxLoops = connectionManager.size() + 2;;) {
            SparkConnection conn = connectionManager.select(true);
            // Checked before the attempt count, so an empty pool always reports no available
            // connection, with the last transport failure as cause when one occurred.
            if (conn == null) {
                NamingException ex = new NamingException("No available connection. " + connectionManager);
                if (prevEx != null) {
                    ex.initCause(prevEx);
                }
                throw ex;
            }
            if (++loop > maxLoops) {
                NamingException ex = new NamingException("Can't send request through connection " + conn + ". ");
                if (prevEx != null) {
                    ex.initCause(prevEx);
                }
                throw ex;
            }
            // A cache hit returns before any request is sent and before the per-thread client
            // context is set up.
            if (method.equals("lookup") && isCacheEnabled()) {
                Object jndiResult = cacheManager.getJndiResultFromCache(conn.getTarget().getConnectionInfo(), (String) args[0]);
                if (jndiResult != null) return jndiResult;
            }
            try {
                // preInvoke and setConnection prepare per-thread state for this request; the
                // finally block runs postInvoke on every exit from this try, including each
                // retried attempt.
                SparkClientContext.preInvoke(connectionManager);
                SparkClientContext.setConnection(conn);
                InvocationResponse response;
                // The descriptor's trafficControl flag picks the traffic-controlled request path
                // instead of the plain one.
                if (connectionManager.getDescriptor().trafficControl) {
                    response = (InvocationResponse) conn.tcJndiRequest(method, args);
                } else {
                    response = (InvocationResponse) conn.jndiRequest(method, args);
                }
                // Operations called without arguments, such as the no-argument list, keep the
                // empty name, so buildErrorMessage leaves the name out.
                String jndiName = "";
                if (args != null && args.length > 0) jndiName = (String) args[0];
                Object obj = handleResponse(method, jndiName, response, conn);
                // Only lookups that produced a result are stored; error responses throw from
                // handleResponse and never reach this line.
                if (method.equals("lookup") && isCacheEnabled()) {
                    cacheManager.putJndiResultToCache(conn.getTarget().getConnectionInfo(), (String) args[0], obj);
                }
                return obj;
            } catch (SendRequestFailException ex) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Exception occurred while executing method " + method + ". Failed to connect.", ex);
                }
                connectionManager.report(conn);
                if (connectionManager.getDescriptor().failover) {
                    prevEx = ex;
                } else {
                    NamingException newEx = new NamingException(ex.getMessage());
                    newEx.initCause(ex);
                    throw newEx;
                }
            } catch (RecvResponseFailException ex) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Exception occurred while executing method " + method + ". Failed to connect.", ex);
                }
                connectionManager.report(conn);
                if (connectionManager.getDescriptor().failover) {
                    prevEx = ex;
                } else {
                    NamingException newEx = new NamingException(ex.getMessage());
                    newEx.initCause(ex);
                    throw newEx;
                }
            } catch (SparkCommunicationException ex) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Exception occurred while executing method " + method + ". Failed to connect.", ex);
                }
                connectionManager.report(conn);
                if (connectionManager.getDescriptor().failover) {
                    prevEx = ex;
                } else {
                    NamingException newEx = new NamingException(ex.getMessage());
                    newEx.initCause(ex);
                    throw newEx;
                }
            } catch (FileNotFoundException ex) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Exception occurred while executing method " + method + ". Failed to connect.", ex);
                }
                connectionManager.report(conn);
                if (connectionManager.getDescriptor().failover) {
                    prevEx = ex;
                } else {
                    NamingException newEx = new NamingException(ex.getMessage());
                    newEx.initCause(ex);
                    throw newEx;
                }
            } catch (NamingException ex) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Exception occurred while executing method " + method + ".", ex);
                }
                throw ex;
            } catch (Throwable ex) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Exception occurred while executing method " + method + ".", ex);
                }
                NamingException newEx = new NamingException(ex.getMessage());
                newEx.initCause(ex);
                throw newEx;
            } finally {
                SparkClientContext.postInvoke();
            }
        }
    }

    /**
     * Turns the server's response code into the caller's result; codes not listed fall to default
     * and throw, and code 26 plus unmatched results of code 24 leave the switch to be dereferenced
     * as a Reference.
     */
    private Object handleResponse(String operation, String jndiName, InvocationResponse res, SparkConnection conn) throws NamingException {
        switch (res.getResponseCode()) {
            // Codes 12 and 23 return the payload as it arrived.
            case 12: {
                return res.getResult();
            }
            // Proxy-building failures, including a missing interface class, are wrapped so invoke
            // rethrows them without retry.
            case 13: {
                try {
                    return createHomeProxy(res, conn);
                } catch (Exception ex) {
                    NamingException nmEx = new NamingException("Failure to create SparkEJBHomeProxy for jndi " + jndiName + "!");
                    nmEx.initCause(ex);
                    throw nmEx;
                }
            }
            case 21: {
                try {
                    return createObjectProxy(res, conn);
                } catch (Exception ex) {
                    NamingException nmEx = new NamingException("Failure to create SparkEJBObjectProxy for jndi " + jndiName + "!");
                    nmEx.initCause(ex);
                    throw nmEx;
                }
            }
            case 26: {
                // the result is a Reference, dereferenced below
                break;
            }
            // The child context shares this provider's environment, connection manager, identity
            // manager and authentication info, named after the looked-up name.
            case 14: {
                return new SparkSerialContext(jndiName, this.environment, connectionManager, identityManager, auth);
            }
            // A server-side NamingException is rethrown as it is; any other throwable is wrapped
            // with a message built from the operation and name.
            case 17: {
                Throwable throwable = (Throwable) res.getResult();
                if (throwable instanceof NamingException) {
                    throw (NamingException) throwable;
                } else {
                    NamingException nmEx = new NamingException(buildErrorMessage(operation, jndiName));
                    nmEx.initCause(throwable);
                    throw nmEx;
                }
            }
            // Codes 18 and 19 always wrap the payload, so even a NamingException carried here
            // becomes a cause rather than the thrown exception.
            case 18: {
                RuntimeException runtimeEx = (RuntimeException) res.getResult();
                NamingException nmEx = new NamingException(buildErrorMessage(operation, jndiName));
                nmEx.initCause(runtimeEx);
                throw nmEx;
            }
            case 19: {
                Object result = res.getResult();
                Throwable th = Throwable.class.cast(result);
                NamingException nmEx = new NamingException(buildErrorMessage(operation, jndiName));
                nmEx.initCause(th);
                throw nmEx;
            }
            case 22: {
                return JNDIContext.createDataSource((DataSourceMetaData) res.getResult());
            }
            case 23: {
                return res.getResult();
            }
            // A string payload names a resource type whose definition is read from the system
            // property "Resource/" plus that type; when the property is unset the lookup returns
            // null instead of failing.
            case 24:{
                Object resultObject = res.getResult(); 
                if(resultObject instanceof ConnectionFactoryMetaData){
                    return JNDIContext.createConnectionFactory((ConnectionFactoryMetaData) res.getResult());
                }
                else if(resultObject instanceof DestinationMetaData){
                    return JNDIContext.createDestination((DestinationMetaData) res.getResult());
                }
                else if(resultObject instanceof String){
                    String type = (String) res.getResult();
                    String value = System.getProperty("Resource/" + type);
                    if (value == null) {
                        return null;
                    }else{
                        return JNDIContext.parseEntry(jndiName, value);
                    }
                }
                break;
            }
            case 25: {
                return JNDIContext.createWebservice((WsMetaData) res.getResult());
            }
            // NameNotFoundException is a NamingException, so invoke rethrows it without trying
            // another connection.
            case 16: {
                throw new NameNotFoundException(jndiName  + " does not exist in the system.  Check that the app was successfully deployed.");
            }
            default: {
                throw new NamingException("Invalid response from server: " + res.getResponseCode() + "!" + buildErrorMessage(operation, jndiName));
            }
        }

        // Dereferenced through the standard NamingManager with the name parsed by the simple
        // parser, no context, and this provider's environment.
        Reference ref = (Reference) res.getResult();
        try {
            return NamingManager.getObjectInstance(ref, JNDIContext.getSimpleNameParser().parse(jndiName), null, environment);
        } catch (Exception e) {
            throw (NamingException)new NamingException("Could not dereference " + ref).initCause(e);
        }
    }

    /**
     * For operation lookup and name ejb/Foo this yields "Failure to lookup, jndi name: ejb/Foo!";
     * with a null or empty name it yields "Failure to lookup!".
     */
    private String buildErrorMessage(String operation, String jndiName) {
        StringBuilder errMsg = new StringBuilder();
        errMsg.append("Failure to ").append(operation);
        if (jndiName != null && !jndiName.isEmpty()) {
            errMsg.append(", jndi name: ").append(jndiName);
        }
        errMsg.append("!");
        return errMsg.toString();
    }

    /**
     * The proxy exposes the home interface named in the metadata plus SparkEJBHomeProxy; no
     * primary key is passed, and the handler is bound to the connection that answered the lookup.
     */
    private SparkEJBHomeProxy createHomeProxy(InvocationResponse response, SparkConnection conn) {
        SparkEJBMetaData metaData = (SparkEJBMetaData) response.getResult();
        String homeClass = metaData.getHomeClass();
        byte[] beanContextKey = metaData.getDeploymentKey();
        List<String> apiClasses = new ArrayList<String>();
        apiClasses.add(homeClass);
        apiClasses.add(SparkEJBHomeProxy.class.getName());
        SparkHandlerConfig handlerConfig = new SparkHandlerConfig(SparkHandlerType.EJBHomeHandler, apiClasses, 
                beanContextKey, metaData, null, auth, connectionManager);
        SparkEJBHomeHandler handler = SparkEJBHomeHandler.createEJBHomeHandler(ClientExecutors.getGlobalExecutorFactory(), handlerConfig, identityManager, conn);
        return handler.createEJBHomeProxy();
    }

    /**
     * Each business interface name is loaded through the thread's context class loader, so a name
     * the client cannot resolve fails here with ClassNotFoundException, which handleResponse
     * wraps. Unlike the home proxy, the metadata's primary key is passed to the handler.
     */
    private SparkEJBObjectProxy createObjectProxy(InvocationResponse response, SparkConnection conn) throws ClassNotFoundException {
        SparkEJBMetaData metaData = (SparkEJBMetaData) response.getResult();
        byte[] beanContextKey = metaData.getDeploymentKey();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<String> businessClasses = metaData.getBusinessClasses();
        Class[] businessInterfaces = new Class[businessClasses.size()];
        for (int i = 0; i < businessInterfaces.length; i++) {
            businessInterfaces[i] = loader.loadClass(businessClasses.get(i));
        }
        List<String> apiClasses = new ArrayList<String>();
        apiClasses.addAll(businessClasses);
        apiClasses.add(SparkEJBObjectProxy.class.getName());
        SparkHandlerConfig handlerConfig = new SparkHandlerConfig(SparkHandlerType.EJBOBjectHandler, apiClasses, beanContextKey, metaData, metaData.getPrimaryKey(), auth, connectionManager);
        SparkEJBObjectHandler handler = SparkEJBObjectHandler.createEJBObjectHandler(ClientExecutors.getGlobalExecutorFactory(), handlerConfig, identityManager, conn);
        return handler.createEJBObjectProxy();
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        // The operation name is sent as the request method and the reply is discarded; bind,
        // rebind, unbind, rename and destroySubcontext work the same way.
        invoke("bind", new Object[]{name, obj});
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        invoke("rebind", new Object[]{name, obj});
    }

    @Override
    public void unbind(String name) throws NamingException {
        invoke("unbind", new Object[]{name});
    }

    @Override
    public void rename(String oldname, String newname) throws NamingException {
        invoke("rename", new Object[]{oldname, newname});
    }

    @Override
    public HashMap<String, NameClassPair> list() {
        Object o = null;
        try {
            // The arguments are null, so the request carries no name. A NamingException is logged
            // at WARNING and the method returns null instead of throwing.
            o = invoke("list", (Object[]) null);
        } catch (NamingException cannotHappened) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "NamingException occurred while doing list operation.", cannotHappened);
            }
        }
        return (HashMap<String, NameClassPair>) o;
    }

    @Override
    public HashMap<String, NameClassPair> list(String name) throws NamingException{
        try {
            // The overloaded list is sent under the name Hessian's AbstractSkeleton.mangleName
            // gives this method, which sets it apart from the no-argument list.
            Method method = getClass().getMethod("list", String.class);
            String methodName = AbstractSkeleton.mangleName(method, false);
            return (HashMap<String, NameClassPair>) invoke(methodName, new Object[]{name});
        } catch (Exception ex) {
            NamingException nmE = new NamingException("");
            nmE.setRootCause(ex);
            throw nmE;
        }
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        // The cast happens outside invoke, so a reply that is not a Context surfaces as a
        // ClassCastException rather than a NamingException.
        return (Context) invoke("createSubcontext", new Object[]{name});
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        invoke("destroySubcontext", new Object[]{name});
    }
}
