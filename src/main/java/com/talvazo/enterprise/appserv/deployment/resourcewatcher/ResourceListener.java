package com.talvazo.enterprise.appserv.deployment.resourcewatcher;

import java.util.Collection;

/**
 * Told of the changes a ResourceWatcher found in one run.
 */
public interface ResourceListener {

    /**
     * Called only with a non-empty collection; every listener of the run gets the same one.
     */
    void resourceModified(Collection<ResourceChangeEvent> resourceChangeEvents);
}
