package com.talvazo.enterprise.appserver.common.validator;

import com.talvazo.enterprise.appserver.common.util.BeanPathConstants;

/**
 * The kinds of configuration elements the admin commands check: how they are called in messages,
 * the attribute that names one, and where they are (an application is any of the module elements).
 */
public enum EntityClass {

    /**
     * An application may sit at any of five paths, so look-ups must search all of them.
     */
    APPLICATION_ENTITY("Application", BeanPathConstants.APPLICATION_KEY_NAME, BeanPathConstants.JAVAEE_APP_PATH,
            BeanPathConstants.WEB_APP_PATH, BeanPathConstants.EJB_APP_PATH, BeanPathConstants.LIBRARY_APP_PATH,
            BeanPathConstants.CONNECTOR_APP_PATH),
    RESOURCE_ADAPTER_ENTITY("Resource adapter", BeanPathConstants.RESOURCE_ADAPTER_KEY_NAME,
            BeanPathConstants.JCA_CONNECTOR_RESOURCE_ADAPTER_PATH),
    SESSION_MANAGER_ENTITY("Session manager", BeanPathConstants.SESSION_MANAGER_KEY_NAME,
            BeanPathConstants.SESSION_MANAGER_PATH);

    private final String label;
    private final String keyName;
    private final String[] paths;

    EntityClass(String label, String keyName, String... paths) {
        this.label = label;
        this.keyName = keyName;
        // Each constant keeps its own varargs array.
        this.paths = paths;
    }

    public String getLabel() {
        return label;
    }

    public String getKeyName() {
        return keyName;
    }

    public String[] getPaths() {
        // Cloned so that callers cannot change the constant's shared array.
        return paths.clone();
    }
}
