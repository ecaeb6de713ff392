package com.talvazo.enterprise.webext;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.core.StandardContext;

/**
 * A context configured in code: it reads no web.xml, neither the application's nor the default
 * one, and counts as configured as soon as its configuration starts.
 */
public class IgnoredDefaultContext extends StandardContext {

    public IgnoredDefaultContext() {
        super();
        addLifecycleListener(event -> {
            if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
                // StandardContext does not start unless it is marked configured during
                // configure_start; no other listener does that here.
                setConfigured(true);
            }
        });
    }

    /**
     * Maps the URL pattern to the servlet with the given name.
     */
    public void addServletMapping(String pattern, String name) {
        // The pattern is taken as already decoded.
        addServletMappingDecoded(pattern, name);
    }
}
