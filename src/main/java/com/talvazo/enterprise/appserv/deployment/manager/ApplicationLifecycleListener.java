package com.talvazo.enterprise.appserv.deployment.manager;

/**
 * Told of the lifecycle steps of one application.
 */
public interface ApplicationLifecycleListener {

    /**
     * Each step arrives as one event; from is null on the first.
     */
    void lifecycleEvent(ApplicationLifecycleEvent event);
}
