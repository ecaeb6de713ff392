/*
 * Answers a bean instance's questions about itself from three sources: the BeanContext it was
 * built with, a primary key set from package code, and a per-thread record of the business
 * interface the current call came through. Proxies for the bean's views are made on demand through
 * BaseEjbProxyHandler and carry the current primary key. Caller checks go to whatever
 * SecurityService SystemInstance holds at the time of the call. On serialization writeReplace
 * swaps the context for a StoredContext, and readResolve turns that back into a fresh CoreContext
 * bound to the reading process's ContainerSystem.
 */
package com.talvazo.enterprise.ejb.core;

import com.talvazo.enterprise.ejb.BeanContext;
import com.talvazo.enterprise.ejb.InterfaceType;
import com.talvazo.enterprise.ejb.core.ivm.BaseEjbProxyHandler;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.ContainerSystem;
import com.talvazo.enterprise.ejb.spi.SecurityService;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.security.Identity;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

/**
 * The SessionContext or EntityContext of one bean instance. The caller comes from the
 * SecurityService; there are no transactions and no timers. A stateful bean kept in a session
 * store is written with its context as its deployment id and primary key, and read back with the
 * context of that deployment in the reading server.
 */
@SuppressWarnings("deprecation")
public class CoreContext implements SessionContext, EntityContext, Serializable {

    /**
     * Static, so one value per thread is shared by every context; setInvokedInterface hands back
     * the previous value so it can be put back after a nested call.
     */
    private static final ThreadLocal<Class> invokedInterface = new ThreadLocal<Class>();

    private final BeanContext beanContext;

    /**
     * Volatile, so a key set on one thread is seen on another without locking; while it is null,
     * getPrimaryKey throws.
     */
    private volatile Object primaryKey;

    public CoreContext(BeanContext beanContext) {
        this.beanContext = beanContext;
    }

    /**
     * Returns the value that was replaced, so a caller wrapping one call can restore it
     * afterwards, or clear it by passing null.
     */
    static Class setInvokedInterface(Class intf) {
        Class previous = invokedInterface.get();
        invokedInterface.set(intf);
        return previous;
    }

    @Override
    public Object getPrimaryKey() {
        if (primaryKey == null) {
            throw new IllegalStateException("No primary key in this state");
        }
        return primaryKey;
    }

    void setPrimaryKey(Object primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * A null intf means the bean was deployed without that view, so the message names the missing
     * view type; otherwise the proxy is built with the current primaryKey, which may still be
     * null.
     */
    private Object proxy(Class intf, InterfaceType type) {
        if (intf == null) {
            throw new IllegalStateException(beanContext.getEjbName() + " has no " + type + " view");
        }
        return BaseEjbProxyHandler.createProxy(beanContext, primaryKey, type, intf);
    }

    @Override
    public EJBObject getEJBObject() {
        return (EJBObject) proxy(beanContext.getRemoteInterface(), InterfaceType.EJB_OBJECT);
    }

    @Override
    public EJBLocalObject getEJBLocalObject() {
        return (EJBLocalObject) proxy(beanContext.getLocalInterface(), InterfaceType.EJB_LOCAL);
    }

    @Override
    public EJBHome getEJBHome() {
        return (EJBHome) proxy(beanContext.getHomeInterface(), InterfaceType.EJB_HOME);
    }

    @Override
    public EJBLocalHome getEJBLocalHome() {
        return (EJBLocalHome) proxy(beanContext.getLocalHomeInterface(), InterfaceType.EJB_LOCAL_HOME);
    }

    @Override
    public <T> T getBusinessObject(Class<T> businessInterface) {
        // getInterfaceType gives null for a class the bean does not expose, and any type whose
        // isBusiness is false is refused too, so only business views are handed out here.
        InterfaceType type = beanContext.getInterfaceType(businessInterface);
        if (type == null || !type.isBusiness()) {
            throw new IllegalStateException(businessInterface + " is not a business interface of " + beanContext.getEjbName());
        }
        // cast checks the proxy against the requested interface, giving a typed result without an
        // unchecked cast.
        return businessInterface.cast(proxy(businessInterface, type));
    }

    @Override
    public Class getInvokedBusinessInterface() {
        Class intf = invokedInterface.get();
        if (intf == null) {
            throw new IllegalStateException("Not in a business method call");
        }
        return intf;
    }

    @Override
    public boolean wasCancelCalled() {
        return false;
    }

    @Override
    public MessageContext getMessageContext() {
        throw new IllegalStateException("Not a web service call");
    }

    /**
     * Looked up on every call instead of being cached, so a SecurityService registered after this
     * context was made is still used.
     */
    private static SecurityService securityService() {
        return SystemInstance.get().getComponent(SecurityService.class);
    }

    @Override
    public Principal getCallerPrincipal() {
        SecurityService securityService = securityService();
        if (securityService == null) {
            throw new IllegalStateException("No SecurityService is running");
        }
        return securityService.getCallerPrincipal();
    }

    @Override
    public boolean isCallerInRole(String roleName) {
        SecurityService securityService = securityService();
        // With no SecurityService, role checks answer false instead of throwing as
        // getCallerPrincipal does.
        return securityService != null && securityService.isCallerInRole(roleName);
    }

    @Override
    public Identity getCallerIdentity() {
        throw new UnsupportedOperationException("Use getCallerPrincipal()");
    }

    @Override
    public boolean isCallerInRole(Identity role) {
        throw new UnsupportedOperationException("Use isCallerInRole(String)");
    }

    @Override
    public Properties getEnvironment() {
        throw new UnsupportedOperationException("Use JNDI for the environment");
    }

    @Override
    public UserTransaction getUserTransaction() {
        throw new IllegalStateException("Transactions are not supported by this container");
    }

    @Override
    public void setRollbackOnly() {
        throw new IllegalStateException("Transactions are not supported by this container");
    }

    @Override
    public boolean getRollbackOnly() {
        throw new IllegalStateException("Transactions are not supported by this container");
    }

    @Override
    public TimerService getTimerService() {
        throw new IllegalStateException("Timers are not supported by this container");
    }

    @Override
    public Object lookup(String name) {
        try {
            // Resolves against the container's single JNDI root, so the names are those
            // EjbModuleDeployer binds, such as java:global/... or the short names; a
            // NamingException is rethrown as IllegalArgumentException with the name as its
            // message.
            return SystemInstance.get().getComponent(ContainerSystem.class).getJNDIContext().lookup(name);
        } catch (NamingException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    @Override
    public Map<String, Object> getContextData() {
        // A new empty map on each call, so anything put into it is gone on the next call.
        return new HashMap<String, Object>();
    }

    protected Object writeReplace() {
        // Only the deployment id and primary key are written; the BeanContext and the per-thread
        // interface are not part of the stream.
        return new StoredContext(beanContext.getDeploymentID(), primaryKey);
    }

    private static final class StoredContext implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Object deploymentId;

        private final Object primaryKey;

        StoredContext(Object deploymentId, Object primaryKey) {
            this.deploymentId = deploymentId;
            this.primaryKey = primaryKey;
        }

        /**
         * Java serialization returns this method's result in place of the holder. The reading
         * process must have a ContainerSystem registered and a bean deployed under the same
         * deployment id. If either is missing, reading fails with InvalidObjectException.
         */
        private Object readResolve() throws ObjectStreamException {
            ContainerSystem containerSystem = SystemInstance.get().getComponent(ContainerSystem.class);
            BeanContext beanContext = containerSystem == null ? null : containerSystem.getBeanContext(deploymentId);
            if (beanContext == null) {
                throw new InvalidObjectException("Bean " + deploymentId + " is not deployed here");
            }
            CoreContext context = new CoreContext(beanContext);
            context.setPrimaryKey(primaryKey);
            return context;
        }
    }
}
