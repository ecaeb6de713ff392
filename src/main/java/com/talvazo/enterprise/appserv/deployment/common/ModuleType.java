package com.talvazo.enterprise.appserv.deployment.common;

/**
 * The kinds of deployable modules.
 */
public enum ModuleType {
    /**
     * An EAR holds other modules; LIBRARY and CONNECTOR modules go on the shared class path.
     */
    EAR, WEB, EJB, LIBRARY, CONNECTOR
}
