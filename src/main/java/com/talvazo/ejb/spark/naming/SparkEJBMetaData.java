package com.talvazo.ejb.spark.naming;

import com.talvazo.enterprise.ejb.BeanContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

/**
 * What a client knows of a deployed bean: its interfaces (by class name, loaded on the client
 * through the thread context class loader), its type, its deployment key and the ids of its
 * interfaces on the server. Built by the server, sent in JNDI answers and inside proxy resolvers.
 */
public class SparkEJBMetaData implements EJBMetaData, Serializable {

    private static final long serialVersionUID = 1L;

    private final String homeClass;
    private final String remoteClass;
    private final String pkClass;
    /** The BeanType name: STATELESS, STATEFUL, SINGLETON or BMP_ENTITY. */
    private final String beanType;
    private final String deploymentId;
    private final byte[] deploymentKey;
    private final int serverId;
    /** The view the metadata was made for (ClientObjectFactory.convert). */
    private final String interfaceType;
    private final List<String> businessClasses = new ArrayList<String>();
    private final Set<String> asyncSignatures = new HashSet<String>();
    private final Properties properties = new Properties();
    private final Map<String, Integer> interfaceIds = new HashMap<String, Integer>();
    private Object primaryKey;
    /**
     * Transient, so it is null after deserialization until setEJBHome is called again on the
     * receiving side.
     */
    private transient EJBHome ejbHome;

    public SparkEJBMetaData(Class home, Class remote, Class pkClass, String beanType, String deploymentId,
                            byte[] deploymentKey, int serverId, String interfaceType,
                            List<Class> businessInterfaces, Set<String> asyncSignatures) {
        // Only class names are kept, so the metadata serializes without the classes; a client that
        // lacks one gets null from the matching getter.
        this.homeClass = home == null ? null : home.getName();
        this.remoteClass = remote == null ? null : remote.getName();
        this.pkClass = pkClass == null ? null : pkClass.getName();
        this.beanType = beanType;
        this.deploymentId = deploymentId;
        this.deploymentKey = deploymentKey;
        this.serverId = serverId;
        this.interfaceType = interfaceType;
        if (businessInterfaces != null) {
            for (Class businessInterface : businessInterfaces) {
                businessClasses.add(businessInterface.getName());
            }
        }
        if (asyncSignatures != null) {
            this.asyncSignatures.addAll(asyncSignatures);
        }
    }

    public void loadProperties(Properties props) {
        if (props != null) {
            properties.putAll(props);
        }
    }

    /**
     * Records the server's id of each interface of the bean, keyed by canonical name.
     */
    public void configureInterfaceIds(BeanContext beanContext) {
        for (Class intf : beanContext.getAllInterfaces()) {
            // Two interfaces with the same canonical name share one entry; the later one wins.
            interfaceIds.put(intf.getCanonicalName(), beanContext.getInterfaceId(intf));
        }
    }

    /**
     * The server's id of the interface of this canonical name, -1 when the bean has none.
     */
    public int getInterfaceId(String canonicalName) {
        Integer id = interfaceIds.get(canonicalName);
        // A missing name gives -1 rather than null, so callers can compare with an int.
        return id == null ? -1 : id;
    }

    public Object getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Object primaryKey) {
        this.primaryKey = primaryKey;
    }

    public byte[] getDeploymentKey() {
        return deploymentKey;
    }

    public String getDeploymentID() {
        return deploymentId;
    }

    public String getBeanType() {
        return beanType;
    }

    public String getHomeClass() {
        return homeClass;
    }

    public String getRemoteClass() {
        return remoteClass;
    }

    public List<String> getBusinessClasses() {
        return businessClasses;
    }

    /** Set by the home handler that hands this metadata out. */
    public void setEJBHome(EJBHome ejbHome) {
        this.ejbHome = ejbHome;
    }

    @Override
    public EJBHome getEJBHome() {
        return ejbHome;
    }

    @Override
    public Class getHomeInterfaceClass() {
        return load(homeClass);
    }

    @Override
    public Class getRemoteInterfaceClass() {
        return load(remoteClass);
    }

    @Override
    public Class getPrimaryKeyClass() {
        // Checked before loading, so a session bean never reaches the pkClass lookup, even when a
        // pkClass is set.
        if (isSession()) {
            throw new UnsupportedOperationException("Session objects are private resources and do not have primary keys");
        }
        return load(pkClass);
    }

    /**
     * The business interfaces this client can load.
     */
    public Iterable<Class> getBusinessInterfaceClasses() {
        List<Class> classes = new ArrayList<Class>();
        for (String businessClass : businessClasses) {
            Class loaded = load(businessClass);
            // Interfaces this client cannot load are skipped, so the result may be shorter than
            // getBusinessClasses, or empty.
            if (loaded != null) {
                classes.add(loaded);
            }
        }
        return classes;
    }

    @Override
    public boolean isSession() {
        // Anything but BMP_ENTITY counts as a session, including a null beanType.
        return !"BMP_ENTITY".equals(beanType);
    }

    @Override
    public boolean isStatelessSession() {
        return "STATELESS".equals(beanType);
    }

    /**
     * The class through the thread context class loader; null when there is no name or this
     * client does not have the class (then it cannot call through it either).
     */
    private static Class load(String className) {
        if (className == null) {
            return null;
        }
        // No context loader (null) falls back to the loader of this class. initialize=false means
        // loading the class does not run its static initializers.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, false, loader != null ? loader : SparkEJBMetaData.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "SparkEJBMetaData{" + deploymentId + ", " + beanType + ", " + interfaceType + '}';
    }
}
