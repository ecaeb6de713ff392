/*
 * Configuration interface for an enterprise application, adding web deployment settings to the
 * attributes every application element has.
 */
package com.talvazo.enterprise.appserver.serverbeans;

import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * An enterprise application (EAR).
 */
@RootElement(name = "javaee-application")
public interface JavaEEApplication extends Application {

    /**
     * No default is declared, so these stay unset unless the element carries them.
     */
    @Attribute(name = "virtual-server")
    public String getVirtualServer();

    @Attribute(name = "session-manager")
    public String getSessionManager();

    /**
     * Defaults to false when the attribute is absent.
     */
    @Attribute(name = "precompile-jsp", defaultValue = "false")
    public boolean getPrecompileJsp();

    @Attribute(name = "delegate", defaultValue = "false")
    public boolean isDelegate();

}
