package com.talvazo.enterprise.appserver.serverbeans.web;

import com.talvazo.enterprise.appserver.serverbeans.Property;
import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.Element;
import com.talvazo.enterprise.config.annotation.RootElement;

import java.util.List;

/**
 * The hot-deploy settings: the directory polled for applications and how they are deployed.
 */
@RootElement(name = "auto-deploy")
public interface AutoDeploy {

    @Attribute(name = "enabled", defaultValue = "true")
    public boolean isEnabled();

    /** Deploy what is in the directory at start, then stop polling. */
    @Attribute(name = "only-on-startup", defaultValue = "false")
    public boolean isOnlyOnStartup();

    /** Milliseconds between two polls. */
    @Attribute(name = "check-interval", defaultValue = "5000")
    public long getCheckInterval();

    /** May hold ${...}. */
    @Attribute(name = "directory", defaultValue = "${com.talvazo.instanceRoot}/hotdeploy")
    public String getDirectory();

    /**
     * The default "server" is the id of the virtual server used.
     */
    @Attribute(name = "virtual-server", defaultValue = "server")
    public String getVirtualServer();

    /**
     * The default names the session manager "default".
     */
    @Attribute(name = "session-manager", defaultValue = "default")
    public String getSessionManager();

    @Attribute(name = "precompile-jsp", defaultValue = "false")
    public boolean isPrecompileJsp();

    @Attribute(name = "xml-validation", defaultValue = "false")
    public boolean isXmlValidation();

    @Attribute(name = "delegate", defaultValue = "false")
    public boolean isDelegate();

    /** Comma-separated paths inside an application whose change reloads it. */
    @Attribute(name = "watched-resources", defaultValue = "WEB-INF/web.xml")
    public String getWatchedResources();

    @Element(name = "property", type = Property.class)
    public List<Property> getProperties();

}
