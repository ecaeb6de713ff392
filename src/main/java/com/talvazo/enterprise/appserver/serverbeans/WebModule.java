package com.talvazo.enterprise.appserver.serverbeans;

import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * A web application (WAR). Not a JavaEEApplication: the deployment tells the two apart by type.
 */
@RootElement(name = "web-module")
public interface WebModule extends Application {

    /**
     * The same four attributes as JavaEEApplication, declared again because WebModule does not
     * extend it.
     */
    @Attribute(name = "virtual-server")
    public String getVirtualServer();

    @Attribute(name = "session-manager")
    public String getSessionManager();

    @Attribute(name = "precompile-jsp", defaultValue = "false")
    public boolean getPrecompileJsp();

    @Attribute(name = "delegate", defaultValue = "false")
    public boolean isDelegate();

    /**
     * Optional, with no default here.
     */
    @Attribute(name = "context-root")
    public String getContextRoot();

    @Attribute(name = "version")
    public String getVersion();

    /** The attribute name is spelt as the deploy handlers write it. */
    @Attribute(name = "high-availablility", defaultValue = "false")
    public boolean getHighAvailability();

}
