/*
 * String constants for where elements sit in the server configuration, as slash-separated paths
 * from the server root, and for the attribute that tells one element apart from its siblings.
 */
package com.talvazo.enterprise.appserver.common.util;

/**
 * Paths of the server configuration's elements, for ConfigBeanPath, and the attributes that name
 * them.
 */
public final class BeanPathConstants {

    private BeanPathConstants() {
    }

    /**
     * Shared by all five application paths below, whose elements are all identified by their name
     * attribute.
     */
    public static final String APPLICATION_KEY_NAME = "name";
    public static final String JAVAEE_APP_PATH = "server/applications/javaee-application";
    public static final String WEB_APP_PATH = "server/applications/web-module";
    public static final String EJB_APP_PATH = "server/applications/ejb-module";
    public static final String LIBRARY_APP_PATH = "server/applications/library-module";
    public static final String CONNECTOR_APP_PATH = "server/applications/connector-module";

    public static final String VIRTUAL_SERVER_PATH = "server/web-container/virtual-server";
    /**
     * Virtual servers are identified by their id attribute, not by a name.
     */
    public static final String VIRTUAL_SERVER_KEY_NAME = "id";

    public static final String SESSION_MANAGER_PATH = "server/web-container/session-managers/session-manager";
    public static final String SESSION_MANAGER_KEY_NAME = "name";

    /**
     * No key name is defined for this path.
     */
    public static final String AUTO_DEPLOY_PATH = "server/web-container/auto-deploy";

    public static final String JCA_CONNECTOR_RESOURCE_ADAPTER_PATH = "server/jca-connector/resource-adapter";
    public static final String RESOURCE_ADAPTER_KEY_NAME = "resource-adapter-name";
}
