/*
 * Configuration interface for the applications element, exposing each kind of deployed module as
 * its own list of child elements.
 */
package com.talvazo.enterprise.appserver.serverbeans;

import com.talvazo.enterprise.config.annotation.Element;
import com.talvazo.enterprise.config.annotation.RootElement;

import java.util.List;

/**
 * The deployed applications, one list per kind, each in document order.
 */
@RootElement(name = "applications")
public interface Applications {

    /**
     * Each element name matches the last step of one of the application paths under
     * server/applications in BeanPathConstants.
     */
    @Element(name = "javaee-application", type = JavaEEApplication.class)
    public List<JavaEEApplication> getJavaEEApplications();

    @Element(name = "web-module", type = WebModule.class)
    public List<WebModule> getWebModules();

    @Element(name = "ejb-module", type = EJBModule.class)
    public List<EJBModule> getEJBModules();

    @Element(name = "connector-module", type = ConnectorModule.class)
    public List<ConnectorModule> getConnectorModules();

    @Element(name = "library-module", type = LibraryModule.class)
    public List<LibraryModule> getLibraryModules();

}
