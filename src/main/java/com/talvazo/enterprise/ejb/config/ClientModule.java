package com.talvazo.enterprise.ejb.config;

import com.talvazo.enterprise.ejb.jee.ApplicationClient;

import java.net.URL;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * An application-client module: its descriptor, main class and class loader.
 */
public class ClientModule {

    private final ApplicationClient applicationClient;

    private final ClassLoader classLoader;

    private final String jarLocation;

    private final String mainClass;

    private final String moduleId;

    /**
     * Loaders put descriptor URLs here by file name; putting a name twice keeps the last URL.
     */
    private final Map<String, URL> altDDs = new HashMap<String, URL>();

    private boolean standaloneModule;

    private final List<Class<?>> annotatedClasses = new ArrayList<Class<?>>();

    /**
     * This starts with no grants. Only what is added from META-INF/permissions.xml is granted.
     */
    private final Permissions permissions = new Permissions();

    private final Properties validationConfig = new Properties();

    /**
     * Linked so the resources are created in the order they were put, one entry per JNDI name; a
     * repeated name replaces the earlier settings.
     */
    private final Map<String, Properties> resources = new LinkedHashMap<String, Properties>();

    private final List<String> persistenceUnits = new ArrayList<String>();

    /**
     * Only these five values come from the constructor. Every collection starts empty, and the
     * getters hand out the live objects, so loaders fill them after construction.
     */
    public ClientModule(ApplicationClient applicationClient, ClassLoader classLoader, String jarLocation,
                        String mainClass, String moduleId) {
        this.applicationClient = applicationClient;
        this.classLoader = classLoader;
        this.jarLocation = jarLocation;
        this.mainClass = mainClass;
        this.moduleId = moduleId;
    }

    public ApplicationClient getApplicationClient() {
        return applicationClient;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public String getJarLocation() {
        return jarLocation;
    }

    /** The manifest's Main-Class, null when the jar has none. */
    public String getMainClass() {
        return mainClass;
    }

    public String getModuleId() {
        return moduleId;
    }

    public Map<String, URL> getAltDDs() {
        return altDDs;
    }

    public void setStandaloneModule(boolean standaloneModule) {
        this.standaloneModule = standaloneModule;
    }

    /** The main class, the callback handler and the classes with @ManagedBean or data-source definitions. */
    public List<Class<?>> getAnnotatedClasses() {
        return annotatedClasses;
    }

    /** What META-INF/permissions.xml grants the client code. */
    public Permissions getPermissions() {
        return permissions;
    }

    /** The bean validation settings of META-INF/validation.xml. */
    public Properties getValidationConfig() {
        return validationConfig;
    }

    /** The resources to create (the data sources), by JNDI name. */
    public Map<String, Properties> getResources() {
        return resources;
    }

    /** The unit names of META-INF/persistence.xml. */
    public List<String> getPersistenceUnits() {
        return persistenceUnits;
    }
}
