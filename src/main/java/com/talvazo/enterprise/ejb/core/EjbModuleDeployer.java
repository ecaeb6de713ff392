/*
 * Turns an EjbModule into deployed beans in three stages. findBeans builds one BeanSpec per bean,
 * from class annotations and then the ejb-jar descriptor. deploy turns each spec into a
 * BeanContext with a BeanContainer and registers it in the shared CoreContainerSystem. bind then
 * publishes the bean's views in that system's JNDI root and records every name it binds on the
 * BeanContext. undeploy reverses this from those recorded names, pruning JNDI subcontexts it has
 * emptied, destroying the container and removing the registration. Every public entry first calls
 * installContainerSystem, so the container and security service exist before use.
 */
package com.talvazo.enterprise.ejb.core;

import com.talvazo.enterprise.appserv.deployment.common.utils.DeploymentContextUtils;
import com.talvazo.enterprise.appserv.deployment.utils.DeployUtils;
import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.BeanContext;
import com.talvazo.enterprise.ejb.BeanType;
import com.talvazo.enterprise.ejb.DeploymentContext.DeploymentContextKey;
import com.talvazo.enterprise.ejb.InterfaceType;
import com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.EJBSessionConfigUtils;
import com.talvazo.enterprise.ejb.config.EjbModule;
import com.talvazo.enterprise.ejb.core.ivm.BaseEjbProxyHandler;
import com.talvazo.enterprise.ejb.core.ivm.naming.IvmContext;
import com.talvazo.enterprise.ejb.core.ivm.naming.IvmJndiFactory;
import com.talvazo.enterprise.ejb.core.security.FileSecurityService;
import com.talvazo.enterprise.ejb.jee.EjbJar;
import com.talvazo.enterprise.ejb.jee.EnterpriseBean;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.ContainerSystem;
import com.talvazo.enterprise.ejb.spi.SecurityService;
import com.talvazo.enterprise.ejb.util.LogCategory;
import com.talvazo.enterprise.ejb.util.UniqueKeyGenerator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Asynchronous;
import javax.ejb.Local;
import javax.ejb.LocalHome;
import javax.ejb.Remote;
import javax.ejb.RemoteHome;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

/**
 * Puts the beans of an EJB module into the container and takes them out again.
 * <p>
 * Beans are the classes annotated @Stateless, @Stateful or @Singleton and those declared in
 * META-INF/ejb-jar.xml (which adds to or overrides the annotations; entities with bean-managed
 * persistence). Each gets a {@link BeanContext} in the {@link CoreContainerSystem}, and each of
 * its views (remote home, local home, business remote, business local) is bound in the
 * container's JNDI under
 * <ul>
 * <li>{@code java:global/[<app>/]<module>/<bean>!<interface>} (the app part is left out when the
 * module is deployed on its own, i.e. the app name is null or the module name), and
 * {@code java:global/[<app>/]<module>/<bean>} when the bean has one view;</li>
 * <li>{@code <bean>!<interface>}, {@code <interface>} (the fully qualified name) and, when the
 * bean has one view, {@code <bean>}; with a mapped-name, {@code <mappedName>} for the first
 * remote view and {@code <mappedName>#<interface>} for each. A short name already taken by an
 * earlier bean is kept by that bean (a warning is logged).</li>
 * </ul>
 * A stateful business view is bound as a reference: each lookup opens a new session.
 */
public class EjbModuleDeployer {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.createChild("deployer").getName());

    /**
     * The process's container system, created with a {@link FileSecurityService} and registered
     * in SystemInstance on first use. The server calls this before it accepts requests.
     */
    public static synchronized CoreContainerSystem installContainerSystem() {
        // Synchronized so two first calls cannot each create and register a different container
        // system. The cast at the end requires that any ContainerSystem already registered is a
        // CoreContainerSystem.
        SystemInstance system = SystemInstance.get();
        ContainerSystem containerSystem = system.getComponent(ContainerSystem.class);
        if (containerSystem == null) {
            containerSystem = new CoreContainerSystem(new IvmJndiFactory());
            system.setComponent(ContainerSystem.class, containerSystem);
        }
        // Checked on its own, so an existing SecurityService is kept even when the container
        // system is new.
        if (system.getComponent(SecurityService.class) == null) {
            system.setComponent(SecurityService.class, new FileSecurityService());
        }
        return (CoreContainerSystem) containerSystem;
    }

    /** What is known of one bean before its BeanContext is made. */
    private static final class BeanSpec {
        /**
         * Fields start null. fromAnnotations fills them first, and fromDescriptor then overwrites
         * only the values the descriptor gives. findBeans rejects a spec that still lacks
         * beanClass or type.
         */
        String ejbName;
        Class<?> beanClass;
        BeanType type;
        String mappedName;
        Class<?> home;
        Class<?> remote;
        Class<?> localHome;
        Class<?> local;
        Class<?> primaryKey;
        /**
         * Lists, not sets; additions go through addAll, which skips an interface already present,
         * so a view named by both annotation and descriptor appears once.
         */
        final List<Class<?>> businessRemote = new ArrayList<Class<?>>();
        final List<Class<?>> businessLocal = new ArrayList<Class<?>>();
    }

    /**
     * Deploys the beans of the module under this application name (null for a module deployed
     * on its own) and returns their contexts, with the {@code ejbSessionManager} of the deployment
     * running on this thread (see the other form). On failure nothing of the module stays deployed.
     */
    public List<BeanContext> deploy(EjbModule module, String appName) throws BESException {
        return deploy(module, appName, DeploymentContextUtils.getEjbSessionManager());
    }

    /**
     * Deploys as {@link #deploy(EjbModule, String)}, with the application's {@code ejbSessionManager}
     * (blank or null for none): when it names a session manager whose class-name is the Redis
     * session manager, the sessions of the stateful beans are kept in its Redis.
     */
    public List<BeanContext> deploy(EjbModule module, String appName, String ejbSessionManager) throws BESException {
        // With appName "shop" and module "orders", prefix is "shop/orders/", so bean Cart gets
        // deployment id shop/orders/Cart and global name java:global/shop/orders/Cart. With
        // appName null or "orders", prefix is "orders/". app falls back to the module name so that
        // undeploy(String) can find a standalone module's beans by that name.
        CoreContainerSystem containerSystem = installContainerSystem();
        String moduleName = moduleName(module);
        boolean standalone = appName == null || appName.equals(moduleName);
        String prefix = (standalone ? "" : appName + "/") + moduleName + "/";
        String app = appName != null ? appName : moduleName;
        List<BeanContext> deployed = new ArrayList<BeanContext>();
        // Null until the first stateful bean is reached; the Redis check result is then reused for
        // the rest of the module, so isRedisSessionManager runs at most once per call.
        Boolean redisSessions = null;
        try {
            for (BeanSpec spec : findBeans(module)) {
                String deploymentId = prefix + spec.ejbName;
                // A bean already registered under this id stops the whole module, and the catch
                // below takes back the beans this call already added.
                if (containerSystem.getBeanContext(deploymentId) != null) {
                    throw new BESException("Bean " + deploymentId + " is already deployed");
                }
                // The key is generated from the deployment id and becomes the second way
                // CoreContainerSystem finds this bean.
                DeploymentContextKey key = new DeploymentContextKey(UniqueKeyGenerator.getInstance().getUniqueKey(deploymentId));
                BeanContext beanContext = new BeanContext(deploymentId, key, module.getClassLoader(), app, spec.ejbName,
                    spec.beanClass, spec.type);
                beanContext.setHomeInterface(spec.home);
                beanContext.setRemoteInterface(spec.remote);
                beanContext.setLocalHomeInterface(spec.localHome);
                beanContext.setLocalInterface(spec.local);
                beanContext.setPrimaryKeyClass(spec.primaryKey);
                beanContext.getBusinessRemoteInterfaces().addAll(spec.businessRemote);
                beanContext.getBusinessLocalInterfaces().addAll(spec.businessLocal);
                // Application exceptions come from the module's descriptor as a whole, so every
                // bean of the module gets the same list.
                if (module.getEjbJar() != null) {
                    beanContext.getApplicationExceptions().addAll(module.getEjbJar().getApplicationExceptions());
                }
                addAsynchronousMethods(beanContext);
                if (spec.type == BeanType.STATEFUL && redisSessions == null) {
                    redisSessions = ejbSessionManager != null && !ejbSessionManager.trim().isEmpty()
                        && EJBSessionConfigUtils.isRedisSessionManager(ejbSessionManager);
                }
                // Only a stateful bean, and only when the name is non-blank and is a Redis session
                // manager, gets the session-manager constructor; every other bean gets the plain
                // container.
                beanContext.setContainer(spec.type == BeanType.STATEFUL && redisSessions
                    ? new BeanContainer(beanContext, ejbSessionManager) : new BeanContainer(beanContext));
                // Registered and added to deployed before binding, so if bind fails the rollback
                // still unbinds the names already bound and removes the registration.
                containerSystem.addDeployment(beanContext);
                deployed.add(beanContext);
                bind(containerSystem.getJNDIContext(), beanContext, "java:global/" + prefix + spec.ejbName, spec.mappedName);
                // Only singletons whose class carries @Startup are started here; the descriptor
                // has no say in this, and no other bean is started by deploy.
                if (spec.type == BeanType.SINGLETON && spec.beanClass.isAnnotationPresent(Startup.class)) {
                    beanContext.getContainer().start();
                }
                logger.info("Deployed " + spec.type + " bean " + deploymentId + " as " + beanContext.getJndiNames());
            }
        } catch (BESException | RuntimeException e) {
            // Undoes, in deployment order, only the beans this call registered; beans from earlier
            // calls stay deployed.
            for (BeanContext beanContext : deployed) {
                undeploy(beanContext);
            }
            // A BESException passes through unchanged; any RuntimeException, including one from
            // findBeans or a container start, is wrapped with the module name.
            throw e instanceof BESException ? (BESException) e : new BESException("Cannot deploy " + moduleName, e);
        }
        return deployed;
    }

    /**
     * Undeploys every bean of the application (for a module deployed on its own, the module
     * name) and returns their contexts.
     */
    public List<BeanContext> undeploy(String appName) {
        // Iterates the array returned by deployments(), so removing entries inside the loop does
        // not disturb the iteration; for a standalone module, pass the module name that deploy
        // stored as the app name.
        List<BeanContext> removed = new ArrayList<BeanContext>();
        for (BeanContext beanContext : installContainerSystem().deployments()) {
            if (Objects.equals(appName, beanContext.getAppName())) {
                undeploy(beanContext);
                removed.add(beanContext);
            }
        }
        return removed;
    }

    /**
     * Unbinds the bean's names, ends its instances and removes it from the container system.
     */
    public void undeploy(BeanContext beanContext) {
        CoreContainerSystem containerSystem = installContainerSystem();
        Context root = containerSystem.getJNDIContext();
        // Only names this bean actually bound were recorded, so a short name kept by another bean
        // is never unbound here.
        for (String name : beanContext.getJndiNames()) {
            try {
                root.unbind(name);
                // After unbinding java:global/shop/orders/Cart!com.x.Cart, the loop looks up
                // java:global/shop/orders, then java:global/shop, then java:global. It destroys
                // each while it is an empty IvmContext and stops at the first parent that is
                // non-empty or not an IvmContext. Short names have no slash, so the loop does not
                // run for them.
                for (int slash = name.lastIndexOf('/'); slash > 0; slash = name.lastIndexOf('/', slash - 1)) {
                    Object parent = root.lookup(name.substring(0, slash));
                    if (!(parent instanceof IvmContext) || !((IvmContext) parent).isEmpty()) {
                        break;
                    }
                    root.destroySubcontext(name.substring(0, slash));
                }
            } catch (NamingException e) {
                logger.log(Level.FINE, "Cannot unbind " + name, e);
            }
        }
        // Cleared so a second undeploy of the same context does not try these names again.
        beanContext.getJndiNames().clear();
        // A context with no container set skips destroy but is still removed from the container
        // system.
        if (beanContext.getContainer() != null) {
            beanContext.getContainer().destroy();
        }
        containerSystem.removeDeployment(beanContext);
    }

    /**
     * Precedence is the descriptor's module-name, then the module id, then the jar or directory
     * file name without a .jar suffix; for example /apps/orders.jar gives orders.
     */
    private static String moduleName(EjbModule module) {
        EjbJar ejbJar = module.getEjbJar();
        if (ejbJar != null && ejbJar.getModuleName() != null) {
            return ejbJar.getModuleName();
        }
        if (module.getModuleId() != null) {
            return module.getModuleId();
        }
        String name = new File(module.getJarLocation()).getName();
        return name.endsWith(".jar") ? name.substring(0, name.length() - 4) : name;
    }

    private void bind(Context root, BeanContext beanContext, String globalName, String mappedName) throws BESException {
        // Insertion order is remote home, local home, business remote, business local, and it
        // decides which remote view gets the bare mappedName. The map is keyed by class, so an
        // interface listed as both remote and local keeps its remote position but ends with
        // BUSINESS_LOCAL. The remote and local component interfaces are not bound; only homes and
        // business interfaces are.
        Map<Class, InterfaceType> views = new LinkedHashMap<Class, InterfaceType>();
        if (beanContext.getHomeInterface() != null) {
            views.put(beanContext.getHomeInterface(), InterfaceType.EJB_HOME);
        }
        if (beanContext.getLocalHomeInterface() != null) {
            views.put(beanContext.getLocalHomeInterface(), InterfaceType.EJB_LOCAL_HOME);
        }
        for (Class intf : beanContext.getBusinessRemoteInterfaces()) {
            views.put(intf, InterfaceType.BUSINESS_REMOTE);
        }
        for (Class intf : beanContext.getBusinessLocalInterfaces()) {
            views.put(intf, InterfaceType.BUSINESS_LOCAL);
        }
        // Counted over distinct interfaces; only a bean with exactly one view gets the bare
        // java:global name and the bare ejb-name.
        boolean single = views.size() == 1;
        boolean firstRemote = true;
        for (Map.Entry<Class, InterfaceType> view : views.entrySet()) {
            Class intf = view.getKey();
            Object value = reference(beanContext, view.getValue(), intf);
            String ejbName = beanContext.getEjbName();
            // Global names are bound with required true, so a clash aborts the deployment; the
            // short names below pass false, so a clash there only logs a warning.
            bind(root, beanContext, globalName + "!" + intf.getName(), value, true);
            if (single) {
                bind(root, beanContext, globalName, value, true);
                bind(root, beanContext, ejbName, value, false);
            }
            bind(root, beanContext, ejbName + "!" + intf.getName(), value, false);
            bind(root, beanContext, intf.getName(), value, false);
            // Only remote homes and business remote views get mapped names. With mappedName
            // ejb/Cart and one remote view com.x.Cart, the names are ejb/Cart and
            // ejb/Cart#com.x.Cart. A later remote view gets only its own mappedName#interface
            // form.
            boolean remote = view.getValue() == InterfaceType.EJB_HOME || view.getValue() == InterfaceType.BUSINESS_REMOTE;
            if (mappedName != null && remote) {
                if (firstRemote) {
                    bind(root, beanContext, mappedName, value, false);
                    firstRemote = false;
                }
                bind(root, beanContext, mappedName + "#" + intf.getName(), value, false);
            }
        }
    }

    /**
     * A name is recorded on the BeanContext only after a successful bind, so undeploy never
     * touches a name held by another bean. NameAlreadyBoundException is caught before
     * NamingException, its superclass; any other naming failure aborts whatever the value of
     * required.
     */
    private static void bind(Context root, BeanContext beanContext, String name, Object value, boolean required) throws BESException {
        try {
            root.bind(name, value);
            beanContext.getJndiNames().add(name);
        } catch (NameAlreadyBoundException e) {
            if (required) {
                throw new BESException("Name " + name + " is already bound", e);
            }
            logger.warning("Name " + name + " is already bound; " + beanContext.getDeploymentID() + " is not bound under it");
        } catch (NamingException e) {
            throw new BESException("Cannot bind " + name, e);
        }
    }

    /** A proxy, or for a stateful business view a reference that opens a session on lookup. */
    private static Object reference(final BeanContext beanContext, final InterfaceType type, final Class intf) {
        // Views of stateless, singleton and entity beans, and the homes of stateful beans, are
        // bound as one proxy with a null primary key.
        if (beanContext.getComponentType() != BeanType.STATEFUL || !type.isBusiness()) {
            return BaseEjbProxyHandler.createProxy(beanContext, null, type, intf);
        }
        // For a stateful business view, getObject asks the container, through the business home
        // type, for a session id and wraps that id in a proxy for the view; getClassName reports
        // the business interface.
        return new IvmContext.Resolver() {
            @Override
            public Object getObject() throws NamingException {
                // The home type given to invoke follows the side of the view: remote views use
                // BUSINESS_REMOTE_HOME and local views use BUSINESS_LOCAL_HOME.
                InterfaceType homeType = type == InterfaceType.BUSINESS_REMOTE
                    ? InterfaceType.BUSINESS_REMOTE_HOME : InterfaceType.BUSINESS_LOCAL_HOME;
                try {
                    Object sessionId = beanContext.getContainer().invoke(beanContext.getDeploymentID(), homeType, intf, null, null, null);
                    return BaseEjbProxyHandler.createProxy(beanContext, sessionId, type, intf);
                } catch (BESException e) {
                    NamingException ne = new NamingException("Cannot open a session of " + beanContext.getDeploymentID());
                    // The BESException's own cause, when present, becomes the cause of the
                    // NamingException, so the caller of the lookup sees the underlying failure
                    // instead of the wrapper.
                    ne.initCause(e.getCause() != null ? e.getCause() : e);
                    throw ne;
                }
            }

            @Override
            public String getClassName() {
                return intf.getName();
            }
        };
    }

    private static void addAsynchronousMethods(BeanContext beanContext) {
        Class<?> beanClass = beanContext.getBeanClass();
        // A class-level @Asynchronous covers only the public methods declared by the bean class
        // itself, hence the declaring-class test, since getMethods includes inherited methods. A
        // method-level @Asynchronous counts wherever that method is declared. In the condition, &&
        // binds tighter than ||.
        boolean all = beanClass.isAnnotationPresent(Asynchronous.class);
        for (Method method : beanClass.getMethods()) {
            if (all && method.getDeclaringClass() == beanClass || method.isAnnotationPresent(Asynchronous.class)) {
                beanContext.getAsynchronousMethodSignatures().add(BeanContext.getMethodSignature(method));
            }
        }
    }

    // ---- finding the beans

    private List<BeanSpec> findBeans(EjbModule module) throws BESException {
        ClassLoader loader = module.getClassLoader();
        Map<String, BeanSpec> beans = new LinkedHashMap<String, BeanSpec>();
        EjbJar ejbJar = module.getEjbJar();
        // Annotations are scanned unless the descriptor is metadata-complete; without a descriptor
        // they are the only source of beans.
        if (ejbJar == null || !ejbJar.isMetadataComplete()) {
            for (String className : annotatedClasses(new File(module.getJarLocation()))) {
                BeanSpec spec = fromAnnotations(load(loader, className));
                if (spec != null) {
                    // Keyed by ejb name, so a later annotated class with the same name replaces an
                    // earlier one.
                    beans.put(spec.ejbName, spec);
                }
            }
        }
        if (ejbJar != null) {
            for (EnterpriseBean bean : ejbJar.getEnterpriseBeans()) {
                // A descriptor entry with a matching ejb-name refines the annotated spec in place;
                // otherwise a new spec is built from the descriptor alone. When fromDescriptor
                // refuses the entry, any annotated bean of that name is dropped too.
                BeanSpec spec = beans.get(bean.getEjbName());
                if (spec == null) {
                    spec = new BeanSpec();
                    spec.ejbName = bean.getEjbName();
                }
                if (!fromDescriptor(spec, bean, loader)) {
                    beans.remove(bean.getEjbName());
                    continue;
                }
                beans.put(spec.ejbName, spec);
            }
        }
        for (BeanSpec spec : beans.values()) {
            // A descriptor-only entry with no ejb-class, or a session bean with no session-type,
            // fails the whole module here.
            if (spec.beanClass == null || spec.type == null) {
                throw new BESException("Bean " + spec.ejbName + " has no ejb-class or no type");
            }
            // Such a bean still deploys, but bind finds no views and gives it no JNDI names.
            if (spec.home == null && spec.localHome == null && spec.businessRemote.isEmpty() && spec.businessLocal.isEmpty()) {
                logger.warning("Bean " + spec.ejbName + " has no interface view; the no-interface view is not supported");
            }
        }
        return new ArrayList<BeanSpec>(beans.values());
    }

    /** Names of the classes of a jar or directory whose bytes name a bean annotation. */
    private static List<String> annotatedClasses(File module) throws BESException {
        try {
            return DeployUtils.findBeanClasses(module);
        } catch (IOException e) {
            throw new BESException("Cannot scan " + module + " for beans", e);
        }
    }

    private static Class<?> load(ClassLoader loader, String className) throws BESException {
        try {
            // initialize false keeps static initializers from running during scanning;
            // LinkageError also covers classes whose dependencies cannot be resolved.
            return Class.forName(className, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new BESException("Cannot load " + className, e);
        }
    }

    private static BeanSpec fromAnnotations(Class<?> beanClass) {
        BeanSpec spec = new BeanSpec();
        String name;
        // When a class carries more than one of these annotations, @Stateless wins over @Stateful,
        // which wins over @Singleton.
        if (beanClass.isAnnotationPresent(Stateless.class)) {
            Stateless a = beanClass.getAnnotation(Stateless.class);
            spec.type = BeanType.STATELESS;
            name = a.name();
            spec.mappedName = a.mappedName();
        } else if (beanClass.isAnnotationPresent(Stateful.class)) {
            Stateful a = beanClass.getAnnotation(Stateful.class);
            spec.type = BeanType.STATEFUL;
            name = a.name();
            spec.mappedName = a.mappedName();
        } else if (beanClass.isAnnotationPresent(Singleton.class)) {
            Singleton a = beanClass.getAnnotation(Singleton.class);
            spec.type = BeanType.SINGLETON;
            name = a.name();
            spec.mappedName = a.mappedName();
        } else {
            // A class with none of the three returns null, and findBeans skips it even though the
            // scan picked it up.
            return null;
        }
        spec.beanClass = beanClass;
        // An empty name defaults to the simple class name, so @Stateless on com.x.CartBean gives
        // CartBean. An empty mappedName becomes null, so bind gives no mapped names.
        spec.ejbName = name.isEmpty() ? beanClass.getSimpleName() : name;
        spec.mappedName = spec.mappedName.isEmpty() ? null : spec.mappedName;

        List<Class<?>> implemented = new ArrayList<Class<?>>();
        // Only interfaces the class itself declares count, not those of its superclasses;
        // javax.ejb interfaces, Serializable and Externalizable are never views.
        for (Class<?> intf : beanClass.getInterfaces()) {
            if (!intf.getName().startsWith("javax.ejb.") && intf != java.io.Serializable.class
                    && intf != java.io.Externalizable.class) {
                implemented.add(intf);
            }
        }
        Remote remote = beanClass.getAnnotation(Remote.class);
        Local local = beanClass.getAnnotation(Local.class);
        if (remote != null) {
            // @Remote or @Local with values lists exactly those views; without values, every
            // qualifying implemented interface becomes that kind. List.of turns the annotation
            // array into the List that addAll takes.
            addAll(spec.businessRemote, remote.value().length > 0 ? List.<Object>of((Object[]) remote.value()) : implemented);
        }
        if (local != null) {
            addAll(spec.businessLocal, local.value().length > 0 ? List.<Object>of((Object[]) local.value()) : implemented);
        }
        // An implemented interface annotated @Remote or @Local itself is added to that kind; when
        // it carries both, @Remote wins.
        for (Class<?> intf : implemented) {
            if (intf.isAnnotationPresent(Remote.class)) {
                addAll(spec.businessRemote, List.of(intf));
            } else if (intf.isAnnotationPresent(Local.class)) {
                addAll(spec.businessLocal, List.of(intf));
            }
        }
        RemoteHome remoteHome = beanClass.getAnnotation(RemoteHome.class);
        if (remoteHome != null) {
            spec.home = remoteHome.value();
            // The component interface is taken from the first create method that getMethods
            // returns, an order the JDK does not fix; with no create method it stays null.
            spec.remote = createdType(spec.home);
        }
        LocalHome localHome = beanClass.getAnnotation(LocalHome.class);
        if (localHome != null) {
            spec.localHome = localHome.value();
            spec.local = createdType(spec.localHome);
        }
        // With no @Remote or @Local anywhere and exactly one qualifying interface, that interface
        // becomes a business local view; two or more unannotated interfaces give no business view.
        if (spec.businessRemote.isEmpty() && spec.businessLocal.isEmpty() && implemented.size() == 1
                && remote == null && local == null) {
            spec.businessLocal.add(implemented.get(0));
        }
        return spec;
    }

    private static void addAll(List<Class<?>> target, List<?> interfaces) {
        // Each element is cast, so the List<Object> built from an annotation array is accepted;
        // the order of first occurrence is kept and repeats are skipped.
        for (Object o : interfaces) {
            Class<?> intf = (Class<?>) o;
            if (!target.contains(intf)) {
                target.add(intf);
            }
        }
    }

    /** The component interface a home creates: the return type of its create methods. */
    private static Class<?> createdType(Class<?> home) {
        for (Method method : home.getMethods()) {
            if (method.getName().startsWith("create")) {
                return method.getReturnType();
            }
        }
        return null;
    }

    private static boolean fromDescriptor(BeanSpec spec, EnterpriseBean bean, ClassLoader loader) throws BESException {
        // Returning false makes findBeans drop the bean, including any annotated spec of the same
        // name.
        if (bean.getKind() == EnterpriseBean.Kind.MESSAGE_DRIVEN) {
            logger.warning("Message-driven bean " + bean.getEjbName() + " is not supported; it is not deployed");
            return false;
        }
        if (bean.getKind() == EnterpriseBean.Kind.ENTITY) {
            // The comparison ignores case, so "Bean" or "bean" means bean-managed; any other
            // value, or none, counts as container-managed and is refused.
            if (!"Bean".equalsIgnoreCase(bean.getPersistenceType())) {
                logger.warning("Entity bean " + bean.getEjbName() + " with container-managed persistence is not supported; it is not deployed");
                return false;
            }
            spec.type = BeanType.BMP_ENTITY;
            // An earlier primary key class is kept when the descriptor gives none.
            spec.primaryKey = bean.getPrimKeyClass() != null ? load(loader, bean.getPrimKeyClass()) : spec.primaryKey;
        } else if (bean.getSessionType() != null) {
            // A session-type such as Stateless maps to the BeanType constant with the same
            // upper-case name. An unknown value makes valueOf throw IllegalArgumentException,
            // which deploy wraps in a BESException.
            spec.type = BeanType.valueOf(bean.getSessionType().toUpperCase());
        }
        // Each value below replaces the annotated one only when the descriptor gives it; business
        // interfaces are only ever added, never removed.
        if (bean.getEjbClass() != null) {
            spec.beanClass = load(loader, bean.getEjbClass());
        }
        if (bean.getMappedName() != null) {
            spec.mappedName = bean.getMappedName();
        }
        if (bean.getHome() != null) {
            spec.home = load(loader, bean.getHome());
        }
        if (bean.getRemote() != null) {
            spec.remote = load(loader, bean.getRemote());
        }
        if (bean.getLocalHome() != null) {
            spec.localHome = load(loader, bean.getLocalHome());
        }
        if (bean.getLocal() != null) {
            spec.local = load(loader, bean.getLocal());
        }
        for (String name : bean.getBusinessRemote()) {
            addAll(spec.businessRemote, List.of(load(loader, name)));
        }
        for (String name : bean.getBusinessLocal()) {
            addAll(spec.businessLocal, List.of(load(loader, name)));
        }
        return true;
    }
}
