package com.talvazo.enterprise.web;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

/**
 * The web container's monitor service: follows the server's start and stop for the configured
 * monitor-service.
 */
public class MonitorService implements LifecycleListener {

    /**
     * volatile: set by the thread firing lifecycle events, read from other threads.
     */
    private volatile boolean running;

    /**
     * The configuration bean is not kept; the state depends on the lifecycle events alone.
     */
    public MonitorService(com.talvazo.enterprise.appserver.serverbeans.MonitorService config) {
    }

    @Override
    public void lifecycleEvent(LifecycleEvent event) {
        if (Lifecycle.AFTER_START_EVENT.equals(event.getType())) {
            running = true;
        } else if (Lifecycle.BEFORE_STOP_EVENT.equals(event.getType())) {
            running = false;
        }
    }

    /**
     * @return true between the server's start and stop
     */
    public boolean isRunning() {
        return running;
    }
}
