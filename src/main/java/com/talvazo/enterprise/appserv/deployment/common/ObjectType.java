package com.talvazo.enterprise.appserv.deployment.common;

/**
 * Whether an application belongs to the server itself or to its users.
 */
public enum ObjectType {
    /**
     * This separates the server's own applications from those its users deploy.
     */
    SYSTEM, USER
}
