package com.talvazo.enterprise.web;

import com.talvazo.enterprise.appserver.serverbeans.Server;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

/**
 * The web container's health check service: the server counts as healthy between its start and
 * its stop.
 */
public class HealthCheckService implements LifecycleListener {

    /**
     * volatile: written by the thread firing lifecycle events and read by callers on other
     * threads.
     */
    private volatile boolean healthy;

    /**
     * The server bean is not kept; the state follows the lifecycle events only.
     */
    public HealthCheckService(Server server) {
    }

    @Override
    public void lifecycleEvent(LifecycleEvent event) {
        if (Lifecycle.AFTER_START_EVENT.equals(event.getType())) {
            healthy = true;
        } else if (Lifecycle.BEFORE_STOP_EVENT.equals(event.getType())) {
            healthy = false;
        }
    }

    public boolean isHealthy() {
        return healthy;
    }
}
