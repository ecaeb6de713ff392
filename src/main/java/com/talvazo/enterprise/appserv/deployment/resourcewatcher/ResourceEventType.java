package com.talvazo.enterprise.appserv.deployment.resourcewatcher;

/**
 * How a watched file or directory changed.
 */
public enum ResourceEventType {
    /**
     * MODIFIED means a changed modification time or size, not a change inside a directory.
     */
    CREATED, MODIFIED, DELETED
}
