package com.talvazo.enterprise.ejb.config;

import com.talvazo.enterprise.ejb.jee.EjbJar;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An EJB module as loaded: its class loader, id, location, ejb-jar.xml (null when absent) and
 * the descriptors and jars found with it.
 */
public class EjbModule {

    /**
     * All fields but clientModule are fixed by the constructor. The collections start empty and
     * are filled through their getters, which return the live objects.
     */
    private final ClassLoader classLoader;

    private final String moduleId;

    private final String jarLocation;

    /**
     * Null when the module has no ejb-jar.xml, so callers must check it.
     */
    private final EjbJar ejbJar;

    /**
     * Keyed by file name; a second URL for the same name replaces the first.
     */
    private final Map<String, URL> altDDs = new HashMap<String, URL>();

    private final List<URL> manifestClassPathUrls = new ArrayList<URL>();

    private final List<URL> embeddedUrls = new ArrayList<URL>();

    /**
     * A linked set keeps the order paths were added and drops a path added twice.
     */
    private final Set<String> watchedResources = new LinkedHashSet<String>();

    private final List<URL> webservices = new ArrayList<URL>();

    private ClientModule clientModule;

    /**
     * @param vendorDescriptor the vendor descriptor of the module; none is read (null)
     */
    public EjbModule(ClassLoader classLoader, String moduleId, String jarLocation, EjbJar ejbJar, Object vendorDescriptor) {
        this.classLoader = classLoader;
        this.moduleId = moduleId;
        this.jarLocation = jarLocation;
        this.ejbJar = ejbJar;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public String getModuleId() {
        return moduleId;
    }

    /** The canonical path of the module's jar or directory. */
    public String getJarLocation() {
        return jarLocation;
    }

    public EjbJar getEjbJar() {
        return ejbJar;
    }

    /** META-INF descriptors by file name. */
    public Map<String, URL> getAltDDs() {
        return altDDs;
    }

    public List<URL> getManifestClassPathUrls() {
        return manifestClassPathUrls;
    }

    public List<URL> getEmbeddedUrls() {
        return embeddedUrls;
    }

    /** Paths whose change means the module must be reloaded. */
    public Set<String> getWatchedResources() {
        return watchedResources;
    }

    /** The webservices.xml descriptors of the module. */
    public List<URL> getWebservices() {
        return webservices;
    }

    public void setClientModule(ClientModule clientModule) {
        this.clientModule = clientModule;
    }
}
