package com.talvazo.enterprise.appserv.deployment.manager;

/**
 * A step of an application's lifecycle: the phase it leaves and the phase it enters. A failure
 * while loading or unloading goes from LOADING or UNLOADING to EXCEPTION.
 */
public class ApplicationLifecycleEvent {

    public enum Phase {
        LOADING, LOADED, UNLOADING, UNLOADED, UNDEPLOYED, EXCEPTION
    }

    private final Phase from;
    private final Phase to;

    /**
     * Neither phase is checked here, so any pair of phases can be built.
     */
    public ApplicationLifecycleEvent(Phase from, Phase to) {
        this.from = from;
        this.to = to;
    }

    /** @return the phase left, null for the first event of the application */
    public Phase getFrom() {
        return from;
    }

    public Phase getTo() {
        return to;
    }
}
