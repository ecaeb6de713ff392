package com.talvazo.enterprise.ejb.config.deploymentloader;

import com.talvazo.enterprise.ejb.config.EjbModule;

import java.net.URL;

public final class WebServiceUtils {

    private WebServiceUtils() {
    }

    /**
     * Records the module's META-INF/webservices.xml, when it has one, in
     * {@link EjbModule#getWebservices()}; no web service endpoint is started by this container.
     */
    public static void addWebservices(EjbModule ejbModule) {
        // Only this exact name is looked up; without it the module is left unchanged.
        URL webservices = ejbModule.getAltDDs().get("webservices.xml");
        if (webservices != null) {
            ejbModule.getWebservices().add(webservices);
            // Logged at info so a deployer sees that the declared endpoints will not be reachable.
            LoggerUtils.getLogger().info("Module " + ejbModule.getModuleId() + " declares web services (" + webservices
                + "); they are not published by the EJB container");
        }
    }
}
