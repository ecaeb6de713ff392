package com.talvazo.enterprise.ejb.loader;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide registry of components (ContainerSystem, SecurityService, ...) and
 * properties. A property not set here falls back to the system property of that name, so a bare
 * client JVM reads its -D options through it.
 */
public final class SystemInstance {

    /**
     * Created eagerly at class initialisation, so get() needs no locking.
     */
    private static final SystemInstance INSTANCE = new SystemInstance();

    private final Map<Class<?>, Object> components = new ConcurrentHashMap<Class<?>, Object>();

    /**
     * A Properties is a Hashtable, so single calls are synchronized; the components map is
     * concurrent.
     */
    private final Properties properties = new Properties();

    private SystemInstance() {
    }

    public static SystemInstance get() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Class<T> type) {
        // Lookup is by the exact class registered, not by supertype.
        return (T) components.get(type);
    }

    /**
     * Registers the component under its type (null removes it); returns the one it replaces.
     */
    @SuppressWarnings("unchecked")
    public <T> T setComponent(Class<T> type, T component) {
        // ConcurrentHashMap rejects null values, so null is turned into a removal.
        if (component == null) {
            return (T) components.remove(type);
        }
        return (T) components.put(type, component);
    }

    public <T> T removeComponent(Class<T> type) {
        return setComponent(type, null);
    }

    public String getProperty(String key) {
        String value = properties.getProperty(key);
        // The system property is read on each call, so one set later is seen. A local value
        // shadows it, and setProperty(key, null) makes it visible again.
        return value != null ? value : System.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value != null ? value : defaultValue;
    }

    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }
}
