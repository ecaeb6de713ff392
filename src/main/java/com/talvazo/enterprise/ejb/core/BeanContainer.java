/*
 * Runs calls on the instances of one deployed bean. invoke checks the deployment id, then routes
 * business-home calls to session creation, EJB 2.x home calls to invokeHome and component or
 * business calls to invokeBusiness, which picks the pool, the singleton, a checked-out session or
 * an activated entity by bean type. Idle stateless and entity instances share one pool, stateful
 * ones live in the session cache under a random id, and bean methods are looked up once per
 * interface method. Pool instances go back through release in finally blocks, and bean failures
 * are split into application and system exceptions shaped for the calling view.
 */
package com.talvazo.enterprise.ejb.core;

import com.talvazo.enterprise.ejb.ApplicationException;
import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.BeanContext;
import com.talvazo.enterprise.ejb.BeanType;
import com.talvazo.enterprise.ejb.InterfaceType;
import com.talvazo.enterprise.ejb.SystemException;
import com.talvazo.enterprise.ejb.core.ivm.BaseEjbProxyHandler;
import com.talvazo.enterprise.ejb.core.ivm.IntraVmHandle;
import com.talvazo.enterprise.ejb.core.stateful.Cache;
import com.talvazo.enterprise.ejb.core.stateful.MemoryCache;
import com.talvazo.enterprise.ejb.core.stateful.SessionManagerCache;
import com.talvazo.enterprise.ejb.util.Duration;
import com.talvazo.enterprise.ejb.util.LogCategory;
import com.talvazo.enterprise.ejb.util.proxy.ProxyManager;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.Handle;
import javax.ejb.LockType;
import javax.ejb.NoSuchEJBException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.Remove;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.StatefulTimeout;

/**
 * The container of one bean, by its type: stateless beans from a pool of instances, one
 * instance per session for stateful beans (kept in a {@link MemoryCache}, or in Redis through a
 * {@link SessionManagerCache} for an application with a Redis session manager), one instance for a
 * singleton, and bean-managed entity beans whose pooled instances are loaded and stored around
 * each call by primary key. No transactions and no interceptors.
 */
public class BeanContainer {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.createChild("container").getName());

    /**
     * Most idle instances release keeps; an instance released when the pool already holds 64 is
     * simply not kept.
     */
    private static final int MAX_POOLED = 64;

    private final BeanContext beanContext;

    /**
     * Idle stateless and entity instances; push and poll both work at the head, so the last
     * released instance is the next one reused.
     */
    private final Deque<Instance> pool = new ConcurrentLinkedDeque<Instance>();

    /**
     * Stateful instances by session id; an instance is checked out while a call runs on it and
     * checked back in after.
     */
    private final Cache<Object, Instance> sessions;

    /**
     * Shared by all singleton calls under container-managed concurrency: READ methods may overlap,
     * WRITE methods run alone.
     */
    private final ReadWriteLock singletonLock = new ReentrantReadWriteLock();

    /**
     * Volatile so the unlocked first read in singleton() sees a fully set instance.
     */
    private volatile Instance singleton;

    /**
     * Maps each interface method to the public bean-class method of the same name and parameter
     * types, filled lazily by invokeBusiness from any thread.
     */
    private final Map<Method, Method> beanMethods = new ConcurrentHashMap<Method, Method>();

    public BeanContainer(BeanContext beanContext) {
        this.beanContext = beanContext;
        this.sessions = new MemoryCache<Object, Instance>();
    }

    /**
     * A container of a stateful bean whose sessions are kept in Redis by this session manager
     * (one whose class-name is the Redis session manager); an unused session ends after the
     * bean's {@code @StatefulTimeout}, or never without one.
     */
    public BeanContainer(BeanContext beanContext, String ejbSessionManager) throws BESException {
        this.beanContext = beanContext;
        StatefulTimeout timeOut = (StatefulTimeout) beanContext.getBeanClass().getAnnotation(StatefulTimeout.class);
        this.sessions = new SessionManagerCache<Object, Instance>(ejbSessionManager,
            timeOut != null ? new Duration(timeOut.value(), timeOut.unit()) : null, beanContext.getClassLoader());
        // Any failure of the Redis setup becomes a BESException, so the container is not built
        // around an unusable cache.
        try {
            sessions.init();
        } catch (Exception e) {
            throw new BESException("Cannot set up the Redis sessions of session manager " + ejbSessionManager, e);
        }
    }

    /** One bean instance and its context; written to Redis for a Redis session manager. */
    private static final class Instance implements Serializable {

        final Object bean;

        /**
         * The context given to the bean at creation; it carries the current primary key or session
         * id while a call runs.
         */
        final CoreContext context;

        Instance(Object bean, CoreContext context) {
            this.bean = bean;
            this.context = context;
        }
    }

    /**
     * Calls the bean through one of its views.
     * <ul>
     * <li>a home (EJB_HOME, EJB_LOCAL_HOME): {@code create*} returns the primary key of the new
     * object (the session id for stateful beans, null for stateless ones); {@code find*} returns a
     * primary key, or a Collection or Enumeration of them; {@code remove(Object)} removes an entity
     * by key; {@code remove(Handle)} removes the object of the handle (or of primaryKey); other
     * entity home methods run {@code ejbHome<Name>};</li>
     * <li>BUSINESS_REMOTE_HOME, BUSINESS_LOCAL_HOME (callMethod may be null): opens a session of a
     * stateful bean and returns its id (null for other beans);</li>
     * <li>a component (EJB_OBJECT, EJB_LOCAL) or business view: the method on the object of
     * primaryKey; {@code remove()} of EJBObject/EJBLocalObject removes it.</li>
     * </ul>
     * @throws ApplicationException the bean's application exception, as its cause
     * @throws SystemException the exception the view's caller gets (EJBException, or
     *         RemoteException for EJB 2.x remote views), as its cause
     * @throws BESException the call does not fit the bean
     */
    public Object invoke(Object deploymentId, InterfaceType type, Class callInterface, Method callMethod,
                         Object[] args, Object primaryKey) throws BESException {
        // A call meant for another deployment is refused before any instance is touched.
        if (!beanContext.getDeploymentID().equals(deploymentId)) {
            throw new BESException("Deployment " + deploymentId + " is not served by " + beanContext.getDeploymentID());
        }
        // Null arguments become an empty array, which both reflection and the args.length checks
        // below accept.
        args = args == null ? new Object[0] : args;
        if (type == InterfaceType.BUSINESS_REMOTE_HOME || type == InterfaceType.BUSINESS_LOCAL_HOME) {
            // createSession gets no create method here, so no ejbCreate runs; stateless and
            // singleton business homes need no object and return null.
            return beanContext.getComponentType() == BeanType.STATEFUL ? createSession(type, null, args) : null;
        }
        // Only EJB 2.x homes reach here, since the business homes returned above.
        if (type.isHome()) {
            return invokeHome(type, callMethod, args, primaryKey);
        }
        Class declaring = callMethod.getDeclaringClass();
        // Of the EJBObject and EJBLocalObject methods only remove and getPrimaryKey are handled
        // here; the rest, such as getHandle, are refused.
        if (declaring == EJBObject.class || declaring == EJBLocalObject.class) {
            if ("remove".equals(callMethod.getName())) {
                remove(type, primaryKey);
                return null;
            }
            if ("getPrimaryKey".equals(callMethod.getName())) {
                return primaryKey;
            }
            throw new BESException(callMethod.getName() + " is answered by the proxy, not the container");
        }
        // The value set here lasts for the business call and the previous one is restored in
        // finally, even when the call throws, so an outer call's value is back once this one
        // returns.
        Class previous = CoreContext.setInvokedInterface(callInterface);
        try {
            return invokeBusiness(type, callMethod, args, primaryKey);
        } finally {
            CoreContext.setInvokedInterface(previous);
        }
    }

    private Object invokeHome(InterfaceType type, Method callMethod, Object[] args, Object primaryKey) throws BESException {
        String name = callMethod.getName();
        Class declaring = callMethod.getDeclaringClass();
        BeanType beanType = beanContext.getComponentType();
        if (declaring == EJBHome.class || declaring == EJBLocalHome.class) {
            // Home methods other than remove, such as getEJBMetaData, are left to the proxy.
            if (!"remove".equals(name)) {
                throw new BESException(name + " is answered by the proxy, not the container");
            }
            Object target = args.length > 0 ? args[0] : null;
            // A primary key passed with the call wins over the one read from the handle.
            if (target instanceof Handle) {
                remove(type, primaryKey != null ? primaryKey : primaryKeyOf((Handle) target));
            } else if (beanType.isSession()) {
                // Removing a session bean by key is an application error for the caller, reported
                // as RemoveException rather than a system failure.
                throw new ApplicationException(new RemoveException("A session bean cannot be removed by primary key"));
            } else {
                remove(type, target);
            }
            return null;
        }
        if (name.startsWith("create")) {
            switch (beanType) {
            case STATEFUL:
                return createSession(type, callMethod, args);
            case BMP_ENTITY:
                return createEntity(type, callMethod, args);
            // Stateless and singleton create calls make no instance and return null.
            default:
                return null;
            }
        }
        if (beanType != BeanType.BMP_ENTITY) {
            throw new BESException("Home method " + name + " is not supported by a " + beanType + " bean");
        }
        // Derives the bean method: "findByName" becomes "ejbFindByName" ("ejbF" plus "indByName")
        // and "countAll" becomes "ejbHomeCountAll".
        String beanMethod = name.startsWith("find") ? "ejbF" + name.substring(1) : "ejbHome" + capitalize(name);
        Instance instance = pooled(type);
        // Only a system exception discards the instance; after an application exception it goes
        // back to the pool.
        boolean discard = false;
        try {
            return call(instance, type, method(beanMethod, callMethod.getParameterTypes()), args);
        } catch (SystemException e) {
            discard = true;
            throw e;
        } finally {
            release(instance, discard);
        }
    }

    private Object primaryKeyOf(Handle handle) throws BESException {
        // Only handles made by this server's in-VM proxies can yield a key; it comes from the
        // invocation handler behind the handle's proxy.
        if (handle instanceof IntraVmHandle) {
            Object handler = ProxyManager.getInvocationHandler(((IntraVmHandle) handle).getTheProxy());
            return ((BaseEjbProxyHandler) handler).getProxyInfo().getPrimaryKey();
        }
        throw new BESException("Not a handle of this server: " + handle);
    }

    private Object invokeBusiness(InterfaceType type, Method callMethod, Object[] args, Object primaryKey) throws BESException {
        // Two threads may miss the cache at once; both store the same method, so either result
        // serves.
        Method beanMethod = beanMethods.get(callMethod);
        if (beanMethod == null) {
            beanMethod = method(callMethod.getName(), callMethod.getParameterTypes());
            beanMethods.put(callMethod, beanMethod);
        }
        switch (beanContext.getComponentType()) {
        case STATELESS: {
            Instance instance = pooled(type);
            // An instance that threw a system exception is dropped rather than pooled, so a bean
            // left in an unknown state is not reused.
            boolean discard = false;
            try {
                return call(instance, type, beanMethod, args);
            } catch (SystemException e) {
                discard = true;
                throw e;
            } finally {
                release(instance, discard);
            }
        }
        case SINGLETON: {
            Instance instance = singleton(type);
            // The lock is taken before try, so unlock in finally runs only after a successful
            // lock; under bean-managed concurrency there is no lock and calls overlap freely.
            Lock lock = lockFor(beanMethod);
            if (lock != null) {
                lock.lock();
            }
            try {
                return call(instance, type, beanMethod, args);
            } finally {
                if (lock != null) {
                    lock.unlock();
                }
            }
        }
        case STATEFUL:
            return invokeSession(type, beanMethod, args, primaryKey);
        // Every other bean type is handled as a BMP entity.
        default:
            return invokeEntity(type, beanMethod, args, primaryKey);
        }
    }

    /** The session's instance, checked out for this thread. */
    private Instance checkOutSession(InterfaceType type, Object primaryKey) throws BESException {
        Instance instance;
        try {
            // A null key is treated as a missing session.
            instance = primaryKey == null ? null : sessions.checkOut(primaryKey, true);
        } catch (Exception e) {
            throw new SystemException(systemException(type, e));
        }
        if (instance == null) {
            throw new SystemException(noSuchObject(type, "No session " + primaryKey + " of " + beanContext.getEjbName()));
        }
        return instance;
    }

    private Object invokeSession(InterfaceType type, Method beanMethod, Object[] args, Object primaryKey) throws BESException {
        Instance instance = checkOutSession(type, primaryKey);
        // A @Remove method ends the session when it returns normally; after an application
        // exception it ends only if retainIfException is false, so @Remove(retainIfException =
        // true) keeps it.
        Remove remove = beanMethod.getAnnotation(Remove.class);
        boolean removeSession = remove != null;
        try {
            return call(instance, type, beanMethod, args);
        } catch (ApplicationException e) {
            removeSession = remove != null && !remove.retainIfException();
            throw e;
        } catch (SystemException e) {
            // A system exception drops the session from the cache without running the bean's
            // removal callbacks; the finally block then takes its checkIn branch.
            sessions.remove(primaryKey);
            removeSession = false;
            throw e;
        } finally {
            // Ending the session runs destroy, which calls ejbRemove or the @PreDestroy methods;
            // any other outcome checks the session back in.
            if (removeSession) {
                sessions.remove(primaryKey);
                destroy(instance);
            } else {
                sessions.checkIn(primaryKey);
            }
        }
    }

    private Object invokeEntity(InterfaceType type, Method beanMethod, Object[] args, Object primaryKey) throws BESException {
        Instance instance = pooled(type);
        // Starts as discard so that any exception, application ones included, drops the instance;
        // only a call that also stored and passivated returns it to the pool.
        boolean discard = true;
        try {
            EntityBean entity = activate(instance, type, primaryKey);
            // Order per call: ejbActivate, ejbLoad, the business method, ejbStore, ejbPassivate.
            Object result = call(instance, type, beanMethod, args);
            lifecycle(type, entity::ejbStore);
            lifecycle(type, entity::ejbPassivate);
            discard = false;
            return result;
        } finally {
            // The key is cleared on every path, so a pooled instance carries no identity into its
            // next use.
            instance.context.setPrimaryKey(null);
            release(instance, discard);
        }
    }

    private EntityBean activate(Instance instance, InterfaceType type, Object primaryKey) throws BESException {
        if (primaryKey == null) {
            // A call on an entity view without a key reports a missing object, not a bean failure.
            throw new SystemException(noSuchObject(type, "No primary key given for " + beanContext.getEjbName()));
        }
        EntityBean entity = (EntityBean) instance.bean;
        // The key is set before ejbActivate so both callbacks can read it from the context.
        instance.context.setPrimaryKey(primaryKey);
        lifecycle(type, entity::ejbActivate);
        lifecycle(type, entity::ejbLoad);
        return entity;
    }

    private Object createSession(InterfaceType type, Method createMethod, Object[] args) throws BESException {
        // A session always gets a new instance, never a pooled one.
        Instance instance = newInstance(type);
        // The session id is a random UUID string, which is also the primary key the context
        // reports.
        String id = UUID.randomUUID().toString();
        instance.context.setPrimaryKey(id);
        if (createMethod != null) {
            // Maps "createWithName" to "ejbCreateWithName" ("ejbC" plus "reateWithName"); if it
            // throws, the instance is never added to the cache.
            call(instance, type, method("ejbC" + createMethod.getName().substring(1), createMethod.getParameterTypes()), args);
        }
        // Adding and then checking in leaves the new session idle, ready for its first business
        // call.
        sessions.add(id, instance);
        sessions.checkIn(id);
        return id;
    }

    private Object createEntity(InterfaceType type, Method createMethod, Object[] args) throws BESException {
        Instance instance = pooled(type);
        // Starts as discard so a system exception drops the instance; an application exception
        // clears the flag and keeps it.
        boolean discard = true;
        try {
            String suffix = createMethod.getName().substring("create".length());
            // For "createByName" the suffix is "ByName", so ejbCreateByName runs and its return
            // value is taken as the new entity's key.
            Object primaryKey = call(instance, type, method("ejbCreate" + suffix, createMethod.getParameterTypes()), args);
            instance.context.setPrimaryKey(primaryKey);
            // ejbPostCreateByName is optional and runs only if the class has it, with the key
            // already in the context.
            Method postCreate = findMethod("ejbPostCreate" + suffix, createMethod.getParameterTypes());
            if (postCreate != null) {
                call(instance, type, postCreate, args);
            }
            discard = false;
            return primaryKey;
        } catch (ApplicationException e) {
            discard = false;
            throw e;
        } finally {
            instance.context.setPrimaryKey(null);
            release(instance, discard);
        }
    }

    private void remove(InterfaceType type, Object primaryKey) throws BESException {
        switch (beanContext.getComponentType()) {
        case STATEFUL: {
            // Checking out first makes removal of an unknown or null session fail with the view's
            // no-such-object exception.
            Instance instance = checkOutSession(type, primaryKey);
            sessions.remove(primaryKey);
            destroy(instance);
            return;
        }
        case BMP_ENTITY: {
            Instance instance = pooled(type);
            boolean discard = true;
            try {
                // Removal activates and loads the entity first, then runs ejbRemove; the instance
                // goes back to the pool only if all three succeed.
                EntityBean entity = activate(instance, type, primaryKey);
                lifecycle(type, entity::ejbRemove);
                discard = false;
            } finally {
                instance.context.setPrimaryKey(null);
                release(instance, discard);
            }
            return;
        }
        default:
            // stateless and singleton objects have nothing to remove
        }
    }

    /**
     * Ends every instance: pooled, singleton and sessions (sessions kept in Redis stay there, for
     * the other servers; those checked out here are dropped). Called at undeploy.
     */
    public void destroy() {
        for (Instance instance; (instance = pool.poll()) != null;) {
            destroy(instance);
        }
        if (singleton != null) {
            destroy(singleton);
            singleton = null;
        }
        final List<Instance> sessionInstances = new ArrayList<Instance>();
        // The filter accepts every instance and every deployment id and only records each
        // instance; their end callbacks run after removeAll returns.
        sessions.removeAll(new Cache.CacheFilter<Instance>() {
            @Override
            public boolean matches(Instance instance) {
                sessionInstances.add(instance);
                return true;
            }

            @Override
            public boolean idMatches(String deploymentId) {
                return true;
            }
        });
        for (Instance instance : sessionInstances) {
            destroy(instance);
        }
        // The cache itself is shut down last, after its instances have been ended.
        sessions.destroy();
    }

    private void destroy(Instance instance) {
        try {
            // Each bean kind has its own end callback; failures are logged, not thrown, so
            // undeploy goes on to the remaining instances.
            if (instance.bean instanceof SessionBean) {
                ((SessionBean) instance.bean).ejbRemove();
            } else if (instance.bean instanceof EntityBean) {
                ((EntityBean) instance.bean).unsetEntityContext();
            } else {
                callbacks(instance.bean, PreDestroy.class);
            }
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Failed to destroy an instance of " + beanContext.getEjbName(), t);
        }
    }

    private Instance pooled(InterfaceType type) throws BESException {
        // Reuses the most recently released idle instance, or builds a fully set-up new one when
        // the pool is empty.
        Instance instance = pool.poll();
        return instance != null ? instance : newInstance(type);
    }

    private void release(Instance instance, boolean discard) {
        // A discarded instance, or one beyond MAX_POOLED, is dropped without end callbacks.
        if (!discard && pool.size() < MAX_POOLED) {
            pool.push(instance);
        }
    }

    private Instance singleton(InterfaceType type) throws BESException {
        Instance instance = singleton;
        // Double-checked creation: only the first caller builds the instance under the monitor; if
        // creation throws, the field stays null and a later call tries again.
        if (instance == null) {
            synchronized (this) {
                if (singleton == null) {
                    singleton = newInstance(type);
                }
                instance = singleton;
            }
        }
        return instance;
    }

    /**
     * Creates the singleton now (for @Startup beans).
     */
    public void start() throws BESException {
        if (beanContext.getComponentType() == BeanType.SINGLETON) {
            // BUSINESS_LOCAL only selects how a creation failure is reported; other bean types
            // create nothing here.
            singleton(InterfaceType.BUSINESS_LOCAL);
        }
    }

    private Lock lockFor(Method beanMethod) {
        ConcurrencyManagement management = (ConcurrencyManagement) beanContext.getBeanClass().getAnnotation(ConcurrencyManagement.class);
        // Bean-managed concurrency leaves locking to the bean, so no lock is taken.
        if (management != null && management.value() == ConcurrencyManagementType.BEAN) {
            return null;
        }
        // A method's @Lock wins over the class's: with @Lock(READ) on the class, an unannotated
        // method takes the read lock while a @Lock(WRITE) method takes the write lock; with
        // neither, the write lock applies.
        javax.ejb.Lock lock = beanMethod.getAnnotation(javax.ejb.Lock.class);
        if (lock == null) {
            lock = (javax.ejb.Lock) beanContext.getBeanClass().getAnnotation(javax.ejb.Lock.class);
        }
        return lock != null && lock.value() == LockType.READ ? singletonLock.readLock() : singletonLock.writeLock();
    }

    private Instance newInstance(InterfaceType type) throws BESException {
        Class<?> beanClass = beanContext.getBeanClass();
        Object bean;
        try {
            // The bean needs a no-argument constructor; an exception thrown inside it is a system
            // failure of the view, while a missing or inaccessible constructor is a deployment
            // error.
            bean = beanClass.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new SystemException(systemException(type, e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new BESException("Cannot create an instance of " + beanClass.getName(), e);
        }
        CoreContext context = new CoreContext(beanContext);
        Instance instance = new Instance(bean, context);
        // Setup order: @Resource context fields, setSessionContext or setEntityContext, then
        // @PostConstruct; any failure, with a reflective wrapper unwrapped first, becomes a system
        // exception.
        try {
            injectContext(bean, context);
            if (bean instanceof SessionBean) {
                ((SessionBean) bean).setSessionContext(context);
            }
            if (bean instanceof EntityBean) {
                ((EntityBean) bean).setEntityContext(context);
            }
            callbacks(bean, PostConstruct.class);
        } catch (InvocationTargetException e) {
            throw new SystemException(systemException(type, e.getCause()));
        } catch (Throwable t) {
            throw new SystemException(systemException(type, t));
        }
        // Stateless EJB 2.x session beans also get their no-argument ejbCreate, after the other
        // setup, when the class has one publicly.
        if (beanContext.getComponentType() == BeanType.STATELESS && bean instanceof SessionBean) {
            Method ejbCreate = findMethod("ejbCreate", new Class[0]);
            if (ejbCreate != null) {
                call(instance, type, ejbCreate, new Object[0]);
            }
        }
        return instance;
    }

    /** Sets the @Resource fields whose type the context is (EJBContext, SessionContext, EntityContext). */
    private static void injectContext(Object bean, CoreContext context) throws IllegalAccessException {
        // Walks the class and its superclasses; a field gets the context only if its type is an
        // EJBContext type the context implements, and static fields are skipped.
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Resource.class) && EJBContext.class.isAssignableFrom(field.getType())
                        && field.getType().isInstance(context) && !Modifier.isStatic(field.getModifiers())) {
                    // setAccessible lets private fields be set.
                    field.setAccessible(true);
                    field.set(bean, context);
                }
            }
        }
    }

    /** Runs the bean's callbacks of this annotation, superclass first. */
    private static void callbacks(Object bean, Class<? extends Annotation> annotation) throws ReflectiveOperationException {
        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(c);
        }
        // The list is built subclass first and reversed, so superclass callbacks run before
        // subclass ones; only no-argument methods are called, and within one class
        // getDeclaredMethods gives no fixed order.
        Collections.reverse(hierarchy);
        for (Class<?> c : hierarchy) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation) && method.getParameterCount() == 0) {
                    method.setAccessible(true);
                    method.invoke(bean);
                }
            }
        }
    }

    private Method findMethod(String name, Class[] parameterTypes) {
        try {
            // getMethod finds only public methods, inherited ones included; absence gives null
            // rather than an exception.
            return beanContext.getBeanClass().getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private Method method(String name, Class[] parameterTypes) throws BESException {
        Method method = findMethod(name, parameterTypes);
        // Unlike findMethod, a missing method here is a mismatch between view and bean, reported
        // as BESException.
        if (method == null) {
            throw new BESException("No public method " + name + " with these parameters in " + beanContext.getBeanClass().getName());
        }
        return method;
    }

    private Object call(Instance instance, InterfaceType type, Method beanMethod, Object[] args) throws BESException {
        try {
            return beanMethod.invoke(instance.bean, args);
        } catch (InvocationTargetException e) {
            // Unwraps the bean's own exception: application exceptions reach the caller wrapped as
            // ApplicationException, anything else is logged at FINE and turned into this view's
            // system exception.
            Throwable cause = e.getCause();
            if (isApplicationException(cause)) {
                throw new ApplicationException(cause);
            }
            logger.log(Level.FINE, "System exception from " + beanContext.getEjbName() + "." + beanMethod.getName(), cause);
            throw new SystemException(systemException(type, cause));
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new SystemException(systemException(type, e));
        }
    }

    /**
     * Lets method references such as entity::ejbStore be passed while they throw checked
     * exceptions.
     */
    private interface Callback {
        void run() throws Exception;
    }

    private void lifecycle(InterfaceType type, Callback callback) throws BESException {
        try {
            callback.run();
        } catch (Exception e) {
            throw new SystemException(systemException(type, e));
        }
    }

    /**
     * An application exception: annotated @ApplicationException (inherited as the annotation
     * says), declared in ejb-jar.xml, or a checked exception other than RemoteException.
     */
    public boolean isApplicationException(Throwable t) {
        for (Class<?> c = t.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            javax.ejb.ApplicationException annotation = c.getAnnotation(javax.ejb.ApplicationException.class);
            // An annotation on the thrown class always counts, on a superclass only with inherited
            // set; ejb-jar.xml names match at any level of the hierarchy.
            if (annotation != null && (c == t.getClass() || annotation.inherited())) {
                return true;
            }
            if (beanContext.getApplicationExceptions().contains(c.getName())) {
                return true;
            }
        }
        // Fallback: a checked exception such as IOException is an application exception, while an
        // unmarked IllegalStateException is a system one.
        return t instanceof Exception && !(t instanceof RuntimeException) && !(t instanceof RemoteException);
    }

    private static Throwable noSuchObject(InterfaceType type, String message) {
        // Remote component views get java.rmi.NoSuchObjectException, EJB_LOCAL and EJB_LOCAL_HOME
        // get NoSuchObjectLocalException, and all other views NoSuchEJBException.
        if (type.isRemoteComponentView()) {
            return new NoSuchObjectException(message);
        }
        return type == InterfaceType.EJB_LOCAL || type == InterfaceType.EJB_LOCAL_HOME
            ? new NoSuchObjectLocalException(message) : new NoSuchEJBException(message);
    }

    /**
     * What the caller of this view gets for a system failure of the bean.
     */
    private Throwable systemException(InterfaceType type, Throwable t) {
        // A missing entity reported by the bean becomes the view's no-such-object exception.
        if (t instanceof NoSuchEntityException) {
            return noSuchObject(type, t.getMessage());
        }
        String message = "System exception in " + beanContext.getEjbName() + ": " + t;
        // Remote component views receive a RemoteException, passing one through as is; other views
        // receive an EJBException, existing ones unchanged.
        if (type.isRemoteComponentView()) {
            return t instanceof RemoteException ? t : new RemoteException(message, t);
        }
        if (t instanceof EJBException) {
            return t;
        }
        if (t instanceof Exception) {
            return new EJBException(message, (Exception) t);
        }
        // EJBException takes only an Exception as cause, so an Error is attached through
        // initCause.
        EJBException ejbException = new EJBException(message);
        ejbException.initCause(t);
        return ejbException;
    }

    private static String capitalize(String name) {
        // "countAll" becomes "CountAll"; Java method names are never empty, so charAt(0) exists.
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
