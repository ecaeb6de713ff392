/*
 * Configuration interface for the root server element, where each getter returns one child
 * section. The element names here are the first steps after "server" in the paths of
 * BeanPathConstants.
 */
package com.talvazo.enterprise.appserver.serverbeans;

import com.talvazo.enterprise.appserver.serverbeans.ejb.EjbContainer;
import com.talvazo.enterprise.appserver.serverbeans.web.WebContainer;
import com.talvazo.enterprise.config.annotation.Element;
import com.talvazo.enterprise.config.annotation.RootElement;

/**
 * The root "server" element of the server configuration.
 */
@RootElement(name = "server")
public interface Server {

    @Element(name = "ejb-container", type = EjbContainer.class)
    public EjbContainer getEjbContainer();

    @Element(name = "web-container", type = WebContainer.class)
    public WebContainer getWebContainer();

    /**
     * Holds the per-kind lists of deployed modules.
     */
    @Element(name = "applications", type = Applications.class)
    public Applications getApplications();

    @Element(name = "naming-service", type = NamingService.class)
    public NamingService getNamingService();

    /**
     * The monitor and health check sections each carry an enabled flag that defaults to false.
     */
    @Element(name = "monitor-service", type = MonitorService.class)
    public MonitorService getMonitorService();

    @Element(name = "health-check-service", type = HealthCheckService.class)
    public HealthCheckService getHealthCheckService();

}
