/*
 * Each public method only picks the element name of one module kind and passes it on to add or
 * set, so the five kinds differ in that name alone. Both build a path under server/applications
 * keyed by the name attribute and hand it, with the attribute and property maps, to the
 * configuration locator, which does the writing. The helper keeps no state of its own and is used
 * through its single instance.
 */
package com.talvazo.enterprise.appserv.deployment.handler;

import com.talvazo.enterprise.config.parse.ConfigBeanLocator;
import com.talvazo.enterprise.config.parse.ConfigBeanPath;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;

import java.io.IOException;
import java.util.Map;

/**
 * Writes the applications of the server configuration (server/applications) and saves it:
 * adds an element of a module kind, or changes the attributes (and, when given, replaces the
 * properties) of the one with a name. Null values are not written.
 */
public class ApplicationConfigHelper {

    /**
     * Element names are appended right after the slash, giving paths such as
     * server/applications/web-module.
     */
    private static final String APPLICATIONS_PATH = "server/applications/";

    private static final ApplicationConfigHelper instance = new ApplicationConfigHelper();

    public static ApplicationConfigHelper getInstance() {
        return instance;
    }

    public void addJavaeeApplication(Map<String, String> attributes, Map<String, String> properties) throws IOException {
        add("javaee-application", attributes, properties);
    }

    public void addWebModule(Map<String, String> attributes, Map<String, String> properties) throws IOException {
        add("web-module", attributes, properties);
    }

    public void addEjbModule(Map<String, String> attributes, Map<String, String> properties) throws IOException {
        add("ejb-module", attributes, properties);
    }

    public void addLibraryModule(Map<String, String> attributes, Map<String, String> properties) throws IOException {
        add("library-module", attributes, properties);
    }

    public void addConnectorModule(Map<String, String> attributes, Map<String, String> properties) throws IOException {
        add("connector-module", attributes, properties);
    }

    /**
     * The path is keyed by the name argument, not by a name entry inside attributes, so the two
     * may differ.
     */
    public void setJavaeeAppAttributes(String name, Map<String, String> attributes, Map<String, String> properties)
            throws IOException {
        set("javaee-application", name, attributes, properties);
    }

    public void setWebModuleAttributes(String name, Map<String, String> attributes, Map<String, String> properties)
            throws IOException {
        set("web-module", name, attributes, properties);
    }

    public void setEjbModuleAttributes(String name, Map<String, String> attributes, Map<String, String> properties)
            throws IOException {
        set("ejb-module", name, attributes, properties);
    }

    public void setLibraryModuleAttributes(String name, Map<String, String> attributes, Map<String, String> properties)
            throws IOException {
        set("library-module", name, attributes, properties);
    }

    public void setConnectorModuleAttributes(String name, Map<String, String> attributes, Map<String, String> properties)
            throws IOException {
        set("connector-module", name, attributes, properties);
    }

    /**
     * Fetched on every call rather than kept, so each write goes to the locator that
     * ConfigServiceGlobals holds at that moment.
     */
    private static ConfigBeanLocator locator() {
        return ConfigServiceGlobals.getInstance().getLocator();
    }

    private void add(String element, Map<String, String> attributes, Map<String, String> properties) throws IOException {
        // The new element's key is the name entry of attributes, so a null attributes map throws
        // NullPointerException here before anything is written.
        locator().createElement(ConfigBeanPath.buildConfigBeanPath(APPLICATIONS_PATH + element, "name", attributes.get("name")),
                attributes, properties);
    }

    private void set(String element, String name, Map<String, String> attributes, Map<String, String> properties)
            throws IOException {
        // updateAttributes reports how many elements it changed; zero means no element of that
        // kind has the name, which becomes an IOException rather than a silent no-op.
        if (locator().updateAttributes(ConfigBeanPath.buildConfigBeanPath(APPLICATIONS_PATH + element, "name", name),
                attributes, properties) == 0) {
            throw new IOException("The configuration has no " + element + " named " + name);
        }
    }
}
