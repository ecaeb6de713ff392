/*
 * A mutable holder that a command fills and the deploy and redeploy handlers read; it checks
 * nothing and copies nothing. Most flags are Boolean so that null can mean not given.
 * xmlValidation alone is a primitive and so is always false or true, and library starts at FALSE,
 * so it is null only if set to null explicitly.
 */
package com.talvazo.enterprise.appserv.deployment.handler;

import java.io.File;
import java.util.Map;

/**
 * The options of a deploy or redeploy command. The flags and the deploy order are objects: on a
 * redeploy an option left null keeps the application's current value.
 */
public class DeployOptions {

    private String name;
    private File file;
    private String contextRoot;
    private String version;
    private String virtualServer;
    private String sessionManager;
    private String ejbSessionManager;
    private String description;
    private String threadPool;
    /**
     * Held by reference: the setter stores the caller's map and the getter returns that same map,
     * so later changes to it are seen here.
     */
    private Map<String, String> properties;
    /**
     * Primitive, unlike the other flags: an unset value reads as false, never as null, so a
     * redeploy cannot tell that it was left out.
     */
    private boolean xmlValidation;
    /**
     * Null means not given; testing isEnabled() directly in an if throws NullPointerException on
     * unboxing when it is null.
     */
    private Boolean enabled;
    private Boolean delegate;
    private Boolean jspPrecompile;
    private Boolean highAvailability;
    /**
     * Starts at FALSE, not null, so a command that never sets it passes FALSE to the handlers
     * rather than null.
     */
    private Boolean library = Boolean.FALSE;
    /**
     * Null means no order was given; callers that unbox it must check for null first.
     */
    private Integer deployOrder;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getContextRoot() {
        return contextRoot;
    }

    public void setContextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVirtualServer() {
        return virtualServer;
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThreadPool() {
        return threadPool;
    }

    public void setThreadPool(String threadPool) {
        this.threadPool = threadPool;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public boolean getXmlValidation() {
        return xmlValidation;
    }

    public void setXmlValidation(boolean xmlValidation) {
        this.xmlValidation = xmlValidation;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getDelegate() {
        return delegate;
    }

    public void setDelegate(Boolean delegate) {
        this.delegate = delegate;
    }

    public Boolean isJspPrecompile() {
        return jspPrecompile;
    }

    public void setJspPrecompile(Boolean jspPrecompile) {
        this.jspPrecompile = jspPrecompile;
    }

    public Boolean isHighAvailability() {
        return highAvailability;
    }

    public void setHighAvailability(Boolean highAvailability) {
        this.highAvailability = highAvailability;
    }

    public Boolean isLibrary() {
        return library;
    }

    public void setLibrary(Boolean library) {
        this.library = library;
    }

    public Integer getDeployOrder() {
        return deployOrder;
    }

    public void setDeployOrder(Integer deployOrder) {
        this.deployOrder = deployOrder;
    }
}
