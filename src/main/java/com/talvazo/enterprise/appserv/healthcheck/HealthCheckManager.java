package com.talvazo.enterprise.appserv.healthcheck;

import com.talvazo.enterprise.web.HealthCheckService;

/**
 * Holds the web container's health check service when the configuration enables it.
 */
public class HealthCheckManager {

    /**
     * Volatile, so a service set by one thread is seen by others. Null until set.
     */
    private static volatile HealthCheckService enabledHealthCheckService;

    /**
     * Passing null clears the held service.
     */
    public static void setEnabledHealthCheckService(HealthCheckService healthCheckService) {
        enabledHealthCheckService = healthCheckService;
    }
}
