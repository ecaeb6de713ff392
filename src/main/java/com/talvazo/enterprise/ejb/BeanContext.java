/*
 * Holds what the container knows about one deployed bean. Its fixed identity (application, ejb
 * name, bean class and kind) is set by the constructor. The views, primary key class and container
 * are filled in by setters afterwards. The collections are returned live for callers to fill.
 * getAllInterfaces builds the id-ordered list once and caches it, so ids cover only interfaces set
 * before that first call; getInterfaceType reads the fields anew on each call.
 */
package com.talvazo.enterprise.ejb;

import com.talvazo.enterprise.ejb.core.BeanContainer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One deployed bean: its classes, views and container. Interface ids (sent by clients with
 * each call) are the positions in {@link #getAllInterfaces()}: home, remote, local home, local,
 * then the business remote and business local interfaces.
 */
public class BeanContext extends DeploymentContext {

    private final String appName;

    private final String ejbName;

    private final Class beanClass;

    private final BeanType componentType;

    private Class homeInterface;

    private Class remoteInterface;

    private Class localHomeInterface;

    private Class localInterface;

    private Class primaryKeyClass;

    private final List<Class> businessRemoteInterfaces = new ArrayList<Class>();

    private final List<Class> businessLocalInterfaces = new ArrayList<Class>();

    private final Set<String> asynchronousMethodSignatures = new HashSet<String>();

    private final Set<String> applicationExceptions = new HashSet<String>();

    private final List<String> jndiNames = new ArrayList<String>();

    /**
     * Null until the first getAllInterfaces call. It is volatile so that a list built by one
     * thread is seen complete by other threads.
     */
    private volatile List<Class> allInterfaces;

    private BeanContainer container;

    public BeanContext(String deploymentId, DeploymentContextKey key, ClassLoader classLoader, String appName,
                       String ejbName, Class beanClass, BeanType componentType) {
        super(deploymentId, key, classLoader);
        this.appName = appName;
        this.ejbName = ejbName;
        this.beanClass = beanClass;
        this.componentType = componentType;
    }

    public Object getDeploymentID() {
        // Same value as getId().
        return getId();
    }

    public String getAppName() {
        return appName;
    }

    public String getEjbName() {
        return ejbName;
    }

    public Class getBeanClass() {
        return beanClass;
    }

    public BeanType getComponentType() {
        return componentType;
    }

    public Class getHomeInterface() {
        return homeInterface;
    }

    public void setHomeInterface(Class homeInterface) {
        this.homeInterface = homeInterface;
    }

    public Class getRemoteInterface() {
        return remoteInterface;
    }

    public void setRemoteInterface(Class remoteInterface) {
        this.remoteInterface = remoteInterface;
    }

    public Class getLocalHomeInterface() {
        return localHomeInterface;
    }

    public void setLocalHomeInterface(Class localHomeInterface) {
        this.localHomeInterface = localHomeInterface;
    }

    public Class getLocalInterface() {
        return localInterface;
    }

    public void setLocalInterface(Class localInterface) {
        this.localInterface = localInterface;
    }

    public Class getPrimaryKeyClass() {
        return primaryKeyClass;
    }

    public void setPrimaryKeyClass(Class primaryKeyClass) {
        this.primaryKeyClass = primaryKeyClass;
    }

    public List<Class> getBusinessRemoteInterfaces() {
        // The live list, not a copy. Adding to it after getAllInterfaces has run does not change
        // the cached ids.
        return businessRemoteInterfaces;
    }

    public List<Class> getBusinessLocalInterfaces() {
        return businessLocalInterfaces;
    }

    /**
     * Signatures ({@link #getMethodSignature}) of the bean's @Asynchronous methods.
     */
    public Set<String> getAsynchronousMethodSignatures() {
        // A live set; callers add signatures to it directly.
        return asynchronousMethodSignatures;
    }

    /**
     * Class names declared as application exceptions in ejb-jar.xml.
     */
    public Set<String> getApplicationExceptions() {
        return applicationExceptions;
    }

    /**
     * The names this bean is bound under in the container's JNDI.
     */
    public List<String> getJndiNames() {
        return jndiNames;
    }

    public BeanContainer getContainer() {
        return container;
    }

    public void setContainer(BeanContainer container) {
        this.container = container;
    }

    public List<Class> getAllInterfaces() {
        List<Class> interfaces = allInterfaces;
        // Two threads may both build the list on first use. They produce the same contents, so
        // whichever list is stored is equivalent.
        if (interfaces == null) {
            interfaces = new ArrayList<Class>();
            // Null views are skipped, which shifts the ids. For example, a bean with only a local
            // interface L and one business local interface B has L at 0 and B at 1; with a home
            // and a remote interface also set, L and B would be at 2 and 3.
            for (Class c : new Class[] {homeInterface, remoteInterface, localHomeInterface, localInterface}) {
                if (c != null) {
                    interfaces.add(c);
                }
            }
            interfaces.addAll(businessRemoteInterfaces);
            interfaces.addAll(businessLocalInterfaces);
            // Unmodifiable so callers cannot change the id mapping.
            interfaces = Collections.unmodifiableList(interfaces);
            allInterfaces = interfaces;
        }
        return interfaces;
    }

    /**
     * The interface of this id, null when there is none.
     */
    public Class getInterfaceById(int id) {
        List<Class> interfaces = getAllInterfaces();
        // An out-of-range id, whether negative or too large, returns null instead of throwing.
        return id >= 0 && id < interfaces.size() ? interfaces.get(id) : null;
    }

    /**
     * The id of an interface of this bean, -1 when it is not one.
     */
    public int getInterfaceId(Class intf) {
        // indexOf uses equals, so if a class appears twice its first position is returned.
        return getAllInterfaces().indexOf(intf);
    }

    /**
     * The view an interface of this bean belongs to, null when it is not one.
     */
    public InterfaceType getInterfaceType(Class intf) {
        if (intf == null) {
            return null;
        }
        // Checked in id order, so a class used for two views gets the type of the earlier one.
        if (intf.equals(homeInterface)) {
            return InterfaceType.EJB_HOME;
        }
        if (intf.equals(remoteInterface)) {
            return InterfaceType.EJB_OBJECT;
        }
        if (intf.equals(localHomeInterface)) {
            return InterfaceType.EJB_LOCAL_HOME;
        }
        if (intf.equals(localInterface)) {
            return InterfaceType.EJB_LOCAL;
        }
        if (businessRemoteInterfaces.contains(intf)) {
            return InterfaceType.BUSINESS_REMOTE;
        }
        if (businessLocalInterfaces.contains(intf)) {
            return InterfaceType.BUSINESS_LOCAL;
        }
        return null;
    }

    /**
     * "name(type,type)", the form of {@link #getAsynchronousMethodSignatures()}.
     */
    public static String getMethodSignature(Method method) {
        StringBuilder sb = new StringBuilder(method.getName()).append('(');
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            // Uses Class.getName, so arrays appear in JVM form. For example, process(String,
            // int[]) becomes "process(java.lang.String,[I)".
            sb.append(i > 0 ? "," : "").append(types[i].getName());
        }
        return sb.append(')').toString();
    }

    @Override
    public String toString() {
        return "BeanContext{" + getId() + ", " + componentType + "}";
    }
}
