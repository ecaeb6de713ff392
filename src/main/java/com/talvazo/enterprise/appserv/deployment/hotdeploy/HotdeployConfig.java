package com.talvazo.enterprise.appserv.deployment.hotdeploy;

import com.talvazo.enterprise.appserver.serverbeans.Property;
import com.talvazo.enterprise.appserver.serverbeans.web.AutoDeploy;
import com.talvazo.enterprise.config.parse.SystemPropertyValueTranslator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The hot-deploy settings: those of the configuration's web-container/auto-deploy element, or,
 * without one, the web container's directory and check interval with the other settings at their
 * defaults.
 */
public class HotdeployConfig {

    /**
     * These are the defaults used when there is no auto-deploy element: enabled, virtual server
     * "server", session manager "default", other flags false.
     */
    private boolean enabled = true;
    private boolean onlyOnStartup;
    private long checkInterval;
    private File directory;
    private String virtualServer = "server";
    private String sessionManager = "default";
    private boolean jspPrecompile;
    private boolean xmlValidation;
    private boolean delegate;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    /**
     * Without an element, only WEB-INF/web.xml is watched; the list is mutable because an
     * element's own list replaces it.
     */
    private final List<String> watchedResources = new ArrayList<String>(Collections.singletonList("WEB-INF/web.xml"));

    /**
     * @param autoDeploy the auto-deploy element, or null
     * @param defaultDirectory the directory when there is no element
     * @param defaultCheckInterval the interval (ms) when there is no element
     */
    public HotdeployConfig(AutoDeploy autoDeploy, String defaultDirectory, long defaultCheckInterval) {
        SystemPropertyValueTranslator translator = SystemPropertyValueTranslator.getInstance();
        if (autoDeploy == null) {
            // The default directory may hold system property tokens, so it is translated as the
            // element's directory is.
            directory = new File(translator.getTranslatedValue(defaultDirectory));
            checkInterval = defaultCheckInterval;
            // This returns early, so every other field keeps its initial default.
            return;
        }
        enabled = autoDeploy.isEnabled();
        onlyOnStartup = autoDeploy.isOnlyOnStartup();
        checkInterval = autoDeploy.getCheckInterval();
        directory = new File(translator.getTranslatedValue(autoDeploy.getDirectory()));
        // These two come from the element as they are, even when null; their defaults apply only
        // when there is no element.
        virtualServer = autoDeploy.getVirtualServer();
        sessionManager = autoDeploy.getSessionManager();
        jspPrecompile = autoDeploy.isPrecompileJsp();
        xmlValidation = autoDeploy.isXmlValidation();
        delegate = autoDeploy.isDelegate();
        // A null property list leaves the map empty; a repeated name overwrites the earlier value
        // but keeps its first position.
        if (autoDeploy.getProperties() != null) {
            for (Property property : autoDeploy.getProperties()) {
                properties.put(property.getName(), property.getValue());
            }
        }
        // With an element, the default web.xml entry is dropped, so a missing or blank
        // watched-resources value watches nothing.
        watchedResources.clear();
        if (autoDeploy.getWatchedResources() != null) {
            // The value is comma-separated with blanks trimmed and empty entries skipped, e.g. " a
            // ,, b" gives [a, b].
            for (String resource : autoDeploy.getWatchedResources().split(",")) {
                if (!resource.trim().isEmpty()) {
                    watchedResources.add(resource.trim());
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isOnlyOnStartup() {
        return onlyOnStartup;
    }

    /** Milliseconds between two checks of the directory. */
    public long getCheckInterval() {
        return checkInterval;
    }

    public File getDirectory() {
        return directory;
    }

    public String getVirtualServer() {
        return virtualServer;
    }

    public String getSessionManager() {
        return sessionManager;
    }

    public boolean isJspPrecompile() {
        return jspPrecompile;
    }

    public boolean isXmlValidation() {
        return xmlValidation;
    }

    public boolean isDelegate() {
        return delegate;
    }

    /** The deployment properties given to every hot-deployed application. */
    public Map<String, String> getProperties() {
        // This returns the live map, not a copy.
        return properties;
    }

    /** Paths inside an application (wildcards allowed) whose change reloads it. */
    public Iterable<String> getWatchedResources() {
        return watchedResources;
    }
}
