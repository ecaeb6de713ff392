package com.talvazo.enterprise.config.parse;

/**
 * A path of element names from the root element, e.g. "server/web-container/http-listener",
 * optionally selecting the last elements by one attribute value. Its text form is
 * {@code server/applications/web-module[@name='app']}, read back by {@link #valueOf(String)}.
 */
public class ConfigBeanPath {

    private final String path;
    private final String keyName;
    private final String keyValue;

    private ConfigBeanPath(String path, String keyName, String keyValue) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Empty config bean path");
        }
        // A leading slash is dropped, so "/server/x" and "server/x" give the same path and
        // getSteps never starts with an empty step.
        this.path = path.startsWith("/") ? path.substring(1) : path;
        this.keyName = keyName;
        this.keyValue = keyValue;
    }

    /**
     * @param key the attribute that selects the last elements, or null to select them all
     */
    public static ConfigBeanPath buildConfigBeanPath(String path, String key, String value) {
        // Without a key the value is dropped, so toString never prints a value that selects
        // nothing.
        return new ConfigBeanPath(path, key, key == null ? null : value);
    }

    public static ConfigBeanPath buildConfigBeanPath(String path) {
        return new ConfigBeanPath(path, null, null);
    }

    /**
     * Reads the text form written by {@link #toString()}.
     */
    public static ConfigBeanPath valueOf(String text) {
        // For "a/b[@name='x']" this gives path "a/b", key "name" and value "x". Text without "[@"
        // or not ending in "']" is taken whole as a plain path.
        int open = text.lastIndexOf("[@");
        if (open < 0 || !text.endsWith("']")) {
            return new ConfigBeanPath(text, null, null);
        }
        // The value runs from the first "='" after the selector to just before the closing "']".
        int eq = text.indexOf("='", open);
        return new ConfigBeanPath(text.substring(0, open), text.substring(open + 2, eq),
                text.substring(eq + 2, text.length() - 2));
    }

    public String getPath() {
        return path;
    }

    public String[] getSteps() {
        return path.split("/");
    }

    public String getKeyName() {
        return keyName;
    }

    public String getKeyValue() {
        return keyValue;
    }

    @Override
    public String toString() {
        return keyName == null ? path : path + "[@" + keyName + "='" + keyValue + "']";
    }
}
