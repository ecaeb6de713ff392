package com.talvazo.enterprise.appserv.deployment.common;

/**
 * The state of a registered application.
 */
public enum ApplicationStateInfo {
    /**
     * The failed values record which step failed: init, start or stop.
     */
    STOPPED, INITIALIZING, INITIALIZED, INIT_FAILED, STARTING, STARTED, START_FAILED, STOPPING, STOP_FAILED, UNDEPLOYED
}
