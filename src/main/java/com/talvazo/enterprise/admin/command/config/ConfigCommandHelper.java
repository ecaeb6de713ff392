package com.talvazo.enterprise.admin.command.config;

import com.talvazo.enterprise.command.api.CommandException;
import com.talvazo.enterprise.config.parse.ConfigBeanLocator;
import com.talvazo.enterprise.config.parse.ConfigBeanPath;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the server configuration for the admin commands. Paths are element paths from
 * the root, e.g. "server/web-container/virtual-server"; an element path selects elements by one
 * attribute, as made by {@link #getElementPath}. Writes save the configuration file at once.
 */
public class ConfigCommandHelper {

    private ConfigCommandHelper() {
    }

    /** The text form of the path of the elements whose attribute keyName is keyValue. */
    public static String getElementPath(String path, String keyName, String keyValue) {
        return ConfigBeanPath.buildConfigBeanPath(path, keyName, keyValue).toString();
    }

    public static boolean isExists(String elementPath) throws CommandException {
        return locator().exists(ConfigBeanPath.valueOf(elementPath));
    }

    /**
     * @return the attributes of the first element on the path, with the defaults of its bean;
     *         null if there is none
     */
    public static Map<String, String> getAttributes(String elementPath) throws CommandException {
        return locator().getAttributes(ConfigBeanPath.valueOf(elementPath));
    }

    /** @return the attributes of each element on the path */
    public static List<Map<String, String>> getAllAttributes(String path) throws CommandException {
        return locator().getAllAttributes(ConfigBeanPath.valueOf(path));
    }

    /**
     * Adds the element keyName=keyValue at the end of path (creating missing parents), with the
     * attributes (null values left out) and properties (may be null).
     *
     * @param parentPath selects the parent among several; only null (the first) is supported
     */
    public static void createElement(String path, Map<String, String> attributes, String parentPath,
            String keyName, String keyValue, Map<String, String> properties) throws CommandException {
        checkParent(parentPath);
        ConfigBeanPath beanPath = ConfigBeanPath.buildConfigBeanPath(path, keyName, keyValue);
        // Checked first, so an existing element is reported rather than a second one being added.
        if (locator().exists(beanPath)) {
            throw new CommandException(String.format("%s already exists.", beanPath));
        }
        try {
            // The locator saves the file as part of the write, so an IOException means the change
            // may not have been saved.
            locator().createElement(beanPath, attributes, properties);
        } catch (IOException e) {
            throw new CommandException("Failed to save the configuration: " + e.getMessage(), e);
        }
    }

    /**
     * Sets the attributes (null values left out) of the elements keyName=keyValue on path;
     * properties, when not null, replace theirs.
     *
     * @param parentPath selects the parent among several; only null (all) is supported
     * @param removedAttributes attributes to remove; only null (none) is supported
     * @throws CommandException if there is no such element
     */
    public static void updateAttributes(String path, Map<String, String> attributes, String parentPath,
            String keyName, String keyValue, Map<String, String> properties, List<String> removedAttributes)
            throws CommandException {
        checkParent(parentPath);
        // Rejected before any lookup or write, so nothing is changed.
        if (removedAttributes != null) {
            throw new IllegalArgumentException("Removing attributes is not supported.");
        }
        ConfigBeanPath beanPath = ConfigBeanPath.buildConfigBeanPath(path, keyName, keyValue);
        try {
            // The count of updated elements. Zero means nothing matched the key.
            if (locator().updateAttributes(beanPath, attributes, properties) == 0) {
                throw new CommandException(String.format("%s does not exist.", beanPath));
            }
        } catch (IOException e) {
            throw new CommandException("Failed to save the configuration: " + e.getMessage(), e);
        }
    }

    /**
     * Removes the elements on path whose attribute keyName is one of keyValues; nothing if one of
     * them does not exist.
     */
    public static void deleteElements(String path, String keyName, List<String> keyValues) throws CommandException {
        // Every key is checked before any element is deleted, so one missing name leaves the
        // configuration untouched. An empty list does nothing.
        for (String keyValue : keyValues) {
            ConfigBeanPath beanPath = ConfigBeanPath.buildConfigBeanPath(path, keyName, keyValue);
            if (!locator().exists(beanPath)) {
                String[] steps = beanPath.getSteps();
                // The last path step names the element kind in the message.
                throw new CommandException(String.format("There is no %s with %s '%s'.", steps[steps.length - 1], keyName, keyValue));
            }
        }
        try {
            for (String keyValue : keyValues) {
                locator().deleteElements(ConfigBeanPath.buildConfigBeanPath(path, keyName, keyValue));
            }
        } catch (IOException e) {
            throw new CommandException("Failed to save the configuration: " + e.getMessage(), e);
        }
    }

    private static void checkParent(String parentPath) {
        if (parentPath != null) {
            throw new IllegalArgumentException("Selecting a parent element is not supported.");
        }
    }

    /**
     * Fetched on each call. An IllegalStateException from the globals becomes a CommandException,
     * so callers handle one type.
     */
    private static ConfigBeanLocator locator() throws CommandException {
        try {
            return ConfigServiceGlobals.getInstance().getLocator();
        } catch (IllegalStateException e) {
            throw new CommandException(e.getMessage(), e);
        }
    }
}
