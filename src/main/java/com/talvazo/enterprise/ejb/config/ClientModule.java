package com.talvazo.enterprise.ejb.config;

import com.talvazo.enterprise.ejb.jee.ApplicationClient;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * An application-client module: its descriptor, main class and class loader.
 */
public class ClientModule {

    private final ApplicationClient applicationClient;

    private final ClassLoader classLoader;

    private final String jarLocation;

    private final String mainClass;

    private final String moduleId;

    private final Map<String, URL> altDDs = new HashMap<String, URL>();

    private boolean standaloneModule;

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

    public boolean isStandaloneModule() {
        return standaloneModule;
    }

    public void setStandaloneModule(boolean standaloneModule) {
        this.standaloneModule = standaloneModule;
    }
}
