/*
 * Routes calls made on the in-server proxies of a bean to that bean's container, and answers some
 * calls itself: Object methods, handles, homes and identity checks. createProxy wraps one view
 * interface, a bean context and an optional key in a ProxyInfo, and invoke dispatches on the
 * method's declaring class and on the view type. Home views go through invokeHome, which turns the
 * keys returned by create and find methods into EJB object proxies. Every call that reaches the
 * container passes through call, which rethrows the wrapped cause of ApplicationException and
 * SystemException and converts any other BESException according to the view.
 */
package com.talvazo.enterprise.ejb.core.ivm;

import com.talvazo.enterprise.ejb.ApplicationException;
import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.BeanContext;
import com.talvazo.enterprise.ejb.BeanType;
import com.talvazo.enterprise.ejb.InterfaceType;
import com.talvazo.enterprise.ejb.ProxyInfo;
import com.talvazo.enterprise.ejb.SystemException;
import com.talvazo.enterprise.ejb.util.proxy.ProxyManager;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;

/**
 * The handler of the in-server proxies of a bean: homes, EJB 2.x objects and business views.
 * Calls go to the bean's container; application exceptions reach the caller as themselves,
 * system exceptions as EJBException (RemoteException for EJB 2.x remote views).
 */
public class BaseEjbProxyHandler implements InvocationHandler {

    private final ProxyInfo proxyInfo;

    public BaseEjbProxyHandler(ProxyInfo proxyInfo) {
        this.proxyInfo = proxyInfo;
    }

    public ProxyInfo getProxyInfo() {
        return proxyInfo;
    }

    /**
     * A proxy of the bean's view through this interface; primaryKey is the session id or entity
     * key of EJB objects and stateful business views.
     */
    public static Object createProxy(BeanContext beanContext, Object primaryKey, InterfaceType type, Class intf) {
        // Only this one interface is recorded; invoke and call later read element 0 for the
        // description string and for the container call.
        List<Class> interfaces = Collections.singletonList(intf);
        BaseEjbProxyHandler handler = new BaseEjbProxyHandler(new ProxyInfo(beanContext, primaryKey, interfaces, type));
        // The proxy implements the view interface and the IntraVmProxy marker and is created with
        // the view interface's class loader.
        return ProxyManager.newProxyInstance(intf.getClassLoader(), new Class[] {intf, IntraVmProxy.class}, handler);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class declaring = method.getDeclaringClass();
        // Object methods never reach the container; the default branch builds a description such
        // as "proxy com.acme.Cart of CartBean [s1]", and the key part is left out when the key is
        // null.
        if (declaring == Object.class) {
            switch (method.getName()) {
            case "equals":
                return isIdentical(args[0]);
            case "hashCode":
                // Uses the same identity values as isIdentical, so proxies that are equal hash
                // alike; stateless and singleton proxies of one view share one hash because their
                // key counts as null.
                return Objects.hash(proxyInfo.getBeanContext().getDeploymentID(), proxyInfo.getInterfaceType(), identityKey());
            default:
                return "proxy " + proxyInfo.getInterfaces().get(0).getName() + " of " + proxyInfo.getBeanContext().getDeploymentID()
                    + (proxyInfo.getPrimaryKey() != null ? " [" + proxyInfo.getPrimaryKey() + "]" : "");
            }
        }
        InterfaceType type = proxyInfo.getInterfaceType();
        // Home views are dispatched before the EJBObject checks, so every method of a home proxy
        // goes through invokeHome.
        if (type.isHome()) {
            return invokeHome(proxy, method, args);
        }
        // Only methods declared on EJBObject or EJBLocalObject themselves are handled here; the
        // bean's business methods fall through to call.
        if (declaring == EJBObject.class || declaring == EJBLocalObject.class) {
            switch (method.getName()) {
            case "getHandle":
                // The handle holds this proxy itself.
                return new IntraVmHandle(proxy);
            case "getEJBHome":
                // home returns null when the bean declares no interface for that home type.
                return home(InterfaceType.EJB_HOME);
            case "getEJBLocalHome":
                return home(InterfaceType.EJB_LOCAL_HOME);
            case "isIdentical":
                return isIdentical(args[0]);
            case "getPrimaryKey":
                // Session beans have no primary key, so this throws: RemoteException when the view
                // reports isRemoteComponentView, EJBException otherwise.
                if (proxyInfo.getBeanContext().getComponentType().isSession()) {
                    String message = "Session objects have no primary key";
                    throw type.isRemoteComponentView() ? new RemoteException(message) : new EJBException(message);
                }
                return proxyInfo.getPrimaryKey();
            // Remove and any other EJBObject method not handled above are sent to the container.
            default:
                // remove goes to the container
            }
        }
        return call(method, args);
    }

    private Object invokeHome(Object proxy, Method method, Object[] args) throws Throwable {
        BeanContext beanContext = proxyInfo.getBeanContext();
        String name = method.getName();
        // Metadata and home handles are built locally; remove and the other EJBHome and
        // EJBLocalHome methods go to the container.
        if (method.getDeclaringClass() == EJBHome.class || method.getDeclaringClass() == EJBLocalHome.class) {
            if ("getEJBMetaData".equals(name)) {
                return new IvmMetaData(beanContext, (EJBHome) proxy);
            }
            if ("getHomeHandle".equals(name)) {
                return new IntraVmHandle(proxy);
            }
            return call(method, args);
        }
        // Only an EJB_HOME view yields remote object proxies; every other home type gets local
        // object proxies over the local interface.
        boolean remote = proxyInfo.getInterfaceType() == InterfaceType.EJB_HOME;
        InterfaceType objectType = remote ? InterfaceType.EJB_OBJECT : InterfaceType.EJB_LOCAL;
        Class objectInterface = remote ? beanContext.getRemoteInterface() : beanContext.getLocalInterface();
        // The container is called first, and for create and find methods its result is a key
        // rather than an object.
        Object result = call(method, args);
        if (name.startsWith("create")) {
            // The returned key becomes the new proxy's key; for example, a create that returns
            // session id "s1" yields an object proxy whose key is "s1".
            return createProxy(beanContext, result, objectType, objectInterface);
        }
        if (name.startsWith("find")) {
            // For a multi-object finder, each key becomes one proxy in the same order. A
            // Collection result comes back as a list of proxies, and an Enumeration result comes
            // back as an Enumeration over a Vector; keys [1, 2] give two proxies.
            if (result instanceof Collection || result instanceof Enumeration) {
                List<Object> proxies = new ArrayList<Object>();
                Collection<?> keys = result instanceof Collection ? (Collection<?>) result : Collections.list((Enumeration<?>) result);
                for (Object key : keys) {
                    proxies.add(createProxy(beanContext, key, objectType, objectInterface));
                }
                return result instanceof Collection ? proxies : new Vector<Object>(proxies).elements();
            }
            // A single-object finder that returns a null key gives null rather than a proxy.
            return result == null ? null : createProxy(beanContext, result, objectType, objectInterface);
        }
        // The results of other home methods are passed back unchanged.
        return result;
    }

    private Object call(Method method, Object[] args) throws Throwable {
        BeanContext beanContext = proxyInfo.getBeanContext();
        InterfaceType type = proxyInfo.getInterfaceType();
        try {
            // The container receives the deployment id, the view type, the first interface, the
            // method, the arguments and the proxy's key, which is null for homes, stateless and
            // singleton views.
            return beanContext.getContainer().invoke(beanContext.getDeploymentID(), type, proxyInfo.getInterfaces().get(0),
                method, args, proxyInfo.getPrimaryKey());
        } catch (ApplicationException | SystemException e) {
            // The wrapped cause is rethrown unchanged, so the caller sees the bean's own exception
            // rather than the container's wrapper.
            throw e.getCause();
        } catch (BESException e) {
            // Any other container failure becomes RemoteException for remote component views and
            // EJBException for all other views.
            throw type.isRemoteComponentView() ? new RemoteException(e.getMessage(), e) : new EJBException(e);
        }
    }

    private Object home(InterfaceType homeType) {
        BeanContext beanContext = proxyInfo.getBeanContext();
        Class home = homeType == InterfaceType.EJB_HOME ? beanContext.getHomeInterface() : beanContext.getLocalHomeInterface();
        // Home proxies carry no key; null is returned when the bean has no interface for the
        // requested home type.
        return home == null ? null : createProxy(beanContext, null, homeType, home);
    }

    private Object identityKey() {
        BeanType type = proxyInfo.getBeanContext().getComponentType();
        // For stateless and singleton beans the key is ignored, so all proxies of one view of such
        // a bean are identical.
        return type == BeanType.STATELESS || type == BeanType.SINGLETON ? null : proxyInfo.getPrimaryKey();
    }

    /** Same bean and view and, for stateful and entity objects, the same key. */
    private boolean isIdentical(Object other) {
        // Only a proxy whose handler is a BaseEjbProxyHandler can match; every other object, null
        // included, compares false.
        if (other == null || !java.lang.reflect.Proxy.isProxyClass(other.getClass())) {
            return false;
        }
        Object handler = java.lang.reflect.Proxy.getInvocationHandler(other);
        if (!(handler instanceof BaseEjbProxyHandler)) {
            return false;
        }
        BaseEjbProxyHandler that = (BaseEjbProxyHandler) handler;
        // The bean contexts must be the same instance, not merely equal objects.
        return proxyInfo.getBeanContext() == that.proxyInfo.getBeanContext()
            && proxyInfo.getInterfaceType() == that.proxyInfo.getInterfaceType()
            && Objects.equals(identityKey(), that.identityKey());
    }

    /** EJBMetaData of an in-server home. */
    private static final class IvmMetaData implements EJBMetaData, Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Transient, so only the home is written when the metadata is serialized.
         */
        private final transient BeanContext beanContext;

        private final EJBHome home;

        IvmMetaData(BeanContext beanContext, EJBHome home) {
            this.beanContext = beanContext;
            this.home = home;
        }

        @Override
        public EJBHome getEJBHome() {
            return home;
        }

        @Override
        public Class getHomeInterfaceClass() {
            return beanContext.getHomeInterface();
        }

        @Override
        public Class getRemoteInterfaceClass() {
            return beanContext.getRemoteInterface();
        }

        @Override
        public Class getPrimaryKeyClass() {
            return beanContext.getPrimaryKeyClass();
        }

        @Override
        public boolean isSession() {
            return beanContext.getComponentType().isSession();
        }

        @Override
        public boolean isStatelessSession() {
            return beanContext.getComponentType() == BeanType.STATELESS;
        }
    }
}
