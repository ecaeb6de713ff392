package com.talvazo.enterprise.server.logging;

import java.util.HashMap;
import java.util.Map;

/**
 * Log module storage.
 */
public class LogModuleDepository {

    public static final String NULL_VALUE = "null";
    protected Map<String, String> loggerModule = new HashMap<String, String>();
    private static LogModuleDepository logModule = new LogModuleDepository();

    private LogModuleDepository() {
    }

    public static LogModuleDepository getLogModule() {
        return logModule;
    }

    /**
     * Only call this method at service init time to init the log module table.
     *
     * @param loggerName
     * @param moduleName
     */
    public synchronized void addLogModule(String loggerName, String moduleName) {
        loggerModule.put(loggerName, moduleName);
    }

    /**
     * If name has no mapping, the module of the nearest mapped parent is used.
     *
     * @param loggerName Logger name
     * @return Module name mapped
     */
    public synchronized String getModuleName(String loggerName) {
        // If neither the name nor any parent is mapped, the result is the NULL_VALUE string rather
        // than null.
        String moduleName = internalGetModuleName(loggerName);
        if (moduleName == null) {
            moduleName = NULL_VALUE;
        }
        // The resolved result is cached under the full name. For example, with only "a" mapped to
        // "m", "a.b.c" returns "m" and stores "a.b.c"→"m". A later addLogModule on "a" does not
        // reach names already cached.
        addModuleName(loggerName, moduleName);
        return moduleName;
    }

    private String internalGetModuleName(String loggerName) {
        String moduleName = loggerModule.get(loggerName);
        // An explicit "null" mapping stops the search, so a child does not inherit from any parent
        // above it.
        if (NULL_VALUE.equals(moduleName)) {
            return null;
        } else if (moduleName == null) {
            // The search walks up one dot at a time, "a.b.c" → "a.b" → "a", and stops once no dot
            // is left.
            if (getParentName(loggerName) != null) {
                return internalGetModuleName(getParentName(loggerName));
            }
        }
        return moduleName;
    }

    /*
     * Adds the name only if it has no mapping yet, so an existing mapping is kept.
     */
    private void addModuleName(String name, String moduleName) {
        if (!loggerModule.containsKey(name)) {
            loggerModule.put(name, moduleName);
        }
    }

    /**
     * @param name Input name
     * @return The name of parent node, null if name is null or name's
     * parent is null.
     */
    public String getParentName(String name) {
        if (name == null) {
            return null;
        }
        // The last dot is used, so only the final segment is removed. A name with no dot has no
        // parent.
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex >= 0) {
            return name.substring(0, dotIndex);
        }
        return null;
    }
}
