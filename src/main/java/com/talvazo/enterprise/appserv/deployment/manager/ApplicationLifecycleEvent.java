package com.talvazo.enterprise.appserv.deployment.manager;

/**
 * A step of an application's lifecycle: the phase it leaves and the phase it enters. A failure
 * while loading or unloading goes from LOADING or UNLOADING to EXCEPTION.
 */
public class ApplicationLifecycleEvent {

    public enum Phase {
        LOADING, LOADED, UNLOADING, UNLOADED, UNDEPLOYED, EXCEPTION
    }

    private final String appName;
    private final Phase from;
    private final Phase to;
    private final Throwable exception;

    public ApplicationLifecycleEvent(String appName, Phase from, Phase to, Throwable exception) {
        this.appName = appName;
        this.from = from;
        this.to = to;
        this.exception = exception;
    }

    public String getAppName() {
        return appName;
    }

    /** @return the phase left, null for the first event of the application */
    public Phase getFrom() {
        return from;
    }

    public Phase getTo() {
        return to;
    }

    /** @return the failure of an EXCEPTION event, else null */
    public Throwable getException() {
        return exception;
    }
}
