package com.talvazo.enterprise.web.util.net;

import org.apache.catalina.connector.Connector;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the web container's connectors back until the applications deployed at server start are
 * started: a held connector accepts no request (clients wait in the socket backlog) until
 * {@link #notifyAllAppsStarted()} resumes it.
 */
public final class AbstractEndpoint {

    private static final List<Connector> heldConnectors = new ArrayList<Connector>();
    /**
     * Guarded by the class lock, like heldConnectors.
     */
    private static boolean allAppsStarted;

    private AbstractEndpoint() {
    }

    /**
     * Pauses the started connector unless the applications are already started.
     */
    public static synchronized void holdUntilAllAppsStarted(Connector connector) {
        // Once notified, later connectors are not paused, so none waits for a notification that
        // has already come.
        if (!allAppsStarted) {
            connector.pause();
            heldConnectors.add(connector);
        }
    }

    /**
     * Called once deployment on start-up has ended, whether it succeeded or not: resumes every
     * held connector.
     */
    public static synchronized void notifyAllAppsStarted() {
        allAppsStarted = true;
        for (Connector connector : heldConnectors) {
            connector.resume();
        }
        // Cleared so that a second notification resumes nothing twice.
        heldConnectors.clear();
    }

    /**
     * Forgets a previous start, so that the next server start holds its connectors again.
     */
    public static synchronized void reset() {
        allAppsStarted = false;
        // Held connectors are dropped without being resumed.
        heldConnectors.clear();
    }
}
