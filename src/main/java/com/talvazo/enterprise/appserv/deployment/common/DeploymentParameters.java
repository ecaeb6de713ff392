/*
 * Holds the settings for one deployment as a mutable bean: file locations, context root, name,
 * version, target virtual server, session managers, several on/off switches, a module and object
 * type, an ordering number and a free-form string property map. Callers fill it through the
 * setters and read it back through the getters, and DeploymentContextUtils reads one of these from
 * the thread's current DeploymentContext. clone copies the fields shallowly, so a clone and its
 * source share the same property map and File objects.
 */
package com.talvazo.enterprise.appserv.deployment.common;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 部署相关的参数
 *
 */
public final class DeploymentParameters implements Cloneable {

    private File location;

    private String contextRoot;

    private String name;

    /**
     * Starts as an empty string rather than null, so getVersion returns a non-null value until
     * setVersion is given null.
     */
    private String version = "";

    /**
     * New deployments are enabled unless setEnabled(false) is called; every other boolean switch
     * in this class starts false.
     */
    private boolean enabled = true;

    private boolean delegate = false;

    private String virtualServer;

    private String sessionManager;

    private String ejbSessionManager;

    private boolean highAvailability = false;

    private boolean jspPrecompile = false;

    private File jarLocation;

    private boolean validateXml = false;

    // TLD validation switch
    private boolean validateTld = false;

    private boolean isHotdeploy = false;

    private boolean isDirectoryDeployed = false;

    // custom deploy properties
    private Map<String, String> properties = new LinkedHashMap<String, String>();

    /**
     * Module and object type start unset, so getModuleType and getObjectType return null until
     * their setters run.
     */
    private ModuleType moduleType = null; 

    private ObjectType objectType = null; 

    // 部署的优先级顺序
    private int deployOrder = 100;

    private String description;

    private String threadPool;

    /**
     * Uses Object.clone, which copies each field by reference: the clone shares the properties
     * map, so setProperty on either object is visible through both; give the clone a new map via
     * setProperties to separate them.
     */
    public Object clone() {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Because the class implements Cloneable, super.clone is not expected to throw here;
            // the checked exception is rewrapped so clone needs no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** getter or setter */

    public String getContextRoot() {
        return contextRoot;
    }

    public void setContextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
    }

    public String getName() {
        return name;
    }

    public void setName(String appName) {
        this.name = appName;
    }

    /**
     * @return the virtualServer
     */
    public String getVirtualServer() {
        return virtualServer;
    }

    /**
     * @param virtualServer
     *            the virtualServer to set
     */
    public void setVirtualServer(String virtualServer) {
        this.virtualServer = virtualServer;
    }

    public String getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(String sessionManager) {
        this.sessionManager = sessionManager;
    }

    public String getEjbSessionManager() {
        return ejbSessionManager;
    }

    public void setEjbSessionManager(String ejbSessionManager) {
        this.ejbSessionManager = ejbSessionManager;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHighAvailability() {
        return highAvailability;
    }

    public void setHighAvailability(boolean highAvailability) {
        this.highAvailability = highAvailability;
    }

    public boolean isJspPrecompile() {
        return this.jspPrecompile;
    }

    public void setJspPrecompile(boolean jspPrecompile) {
        this.jspPrecompile = jspPrecompile;
    }

    public File getJarLocation() {
        return jarLocation;
    }

    public void setJarLocation(File jarLocation) {
        this.jarLocation = jarLocation;
    }

    public File getLocation() {
        return location;
    }

    public void setLocation(File location) {
        this.location = location;
    }

    public boolean isValidateXml() {
        return validateXml;
    }

    public void setValidateXml(boolean validateXml) {
        this.validateXml = validateXml;
    }

    public boolean isValidateTld() {
        return validateTld;
    }

    public void setValidateTld(boolean validateTld) {
        this.validateTld = validateTld;
    }

    public boolean isHotdeploy() {
        return isHotdeploy;
    }

    public void setIsHotdeploy(boolean isHotdeploy) {
        this.isHotdeploy = isHotdeploy;
    }

    public boolean isDirectoryDeployed() {
        return isDirectoryDeployed;
    }

    public void setIsDirectoryDeployed(boolean isDirectoryDeployed) {
        this.isDirectoryDeployed = isDirectoryDeployed;
    }

    public ModuleType getModuleType() {
        return this.moduleType;
    }

    public void setModuleType(ModuleType moduleType) {
        this.moduleType = moduleType;
    }

    public ObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType;
	}

    public int getDeployOrder() {
        return deployOrder;
    }

    public void setDeployOrder(int deployOrder) {
        this.deployOrder = deployOrder;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live map, not a copy, so changes the caller makes to it change this object's
     * properties.
     */
    public Map<String, String> getProperties() {
        return this.properties;
    }

    /**
     * Replaces the map wholesale and stores the passed map by reference; a null argument makes
     * later setProperty and getProperty calls throw NullPointerException.
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Writes into the current map; with the default LinkedHashMap, a repeated name overwrites the
     * old value but keeps its first insertion position.
     */
    public void setProperty(String propName, String propValue) {
        this.properties.put(propName, propValue);
    }

    /**
     * Returns null when the name is absent; DeploymentContextUtils treats that null as "not set"
     * and falls back to its defaults.
     */
    public String getProperty(String propName) {
        return this.properties.get(propName);
    }

    public boolean isDelegate() {
        return delegate;
    }

    public void setDelegate(boolean delegate) {
        this.delegate = delegate;
    }

	/**
	 * @return the threadPool
	 */
	public String getThreadPool() {
		return threadPool;
	}

	/**
	 * @param threadPool the threadPool to set
	 */
	public void setThreadPool(String threadPool) {
		this.threadPool = threadPool;
	}

}
