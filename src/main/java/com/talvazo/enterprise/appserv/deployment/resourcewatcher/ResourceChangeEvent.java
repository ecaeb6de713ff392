package com.talvazo.enterprise.appserv.deployment.resourcewatcher;

/**
 * A change of one watched path; the path is given as it was added to the watcher.
 */
public class ResourceChangeEvent {

    private final ResourceEventType type;
    /**
     * The path is kept as given to addWatch, so it matches the key the watcher holds.
     */
    private final String resourcePath;

    public ResourceChangeEvent(ResourceEventType type, String resourcePath) {
        this.type = type;
        this.resourcePath = resourcePath;
    }

    public ResourceEventType getType() {
        return type;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    @Override
    public String toString() {
        // Gives, for example, "MODIFIED /apps/shop.war".
        return type + " " + resourcePath;
    }
}
