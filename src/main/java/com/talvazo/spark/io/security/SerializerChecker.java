package com.talvazo.spark.io.security;

import com.talvazo.enterprise.common.cache.Cache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Security class that enforces system property based blacklisted and white listed class names.
 * <p>
 * A blacklist and white list is consulted during de-serialization to ensure that the remote data can no
 * longer inject arbitrary classes causing remote code execution ( RCE ).
 * This class can be called with the caller passing it string ClassNames and based on the lists it is
 * determined if an exception should be raised.
 * </p>
 * <p>
 * The white list is checked first, then the blacklist; each list is processed linearly.
 * </p>
 */
public class SerializerChecker {
    /**
     * Set to false to disable the checks
     */
    private static final boolean enabled = Boolean.parseBoolean(System.getProperty("com.talvazo.spark.io.security.SerializerChecker.enabled", "true")); // DEFAULT : on

    /**
     * List to hold all items for blacklist : only written to during init
     */
    private static final List<String> blacklist = new ArrayList<>();

    /**
     * List to hold all items for whitelist.
     */
    private static final List<String> whitelist = new ArrayList<>();

    /**
     * Cache of the check result per class name.
     * The key is the classname as a String object.
     */
    private static Cache<String, Boolean> classCache;

    /**
     * Indicates whether the lists and the cache have been initialised.
     */
    private static volatile boolean initialized = false;

    // Initialise the blacklist and whilte list
    private static void loadLists() throws IOException {
        // Fast path once loading has finished. The volatile flag makes the lists and cache filled
        // under the lock visible to threads that skip it.
        if (initialized) {
            return;
        }
        // Double-checked locking: a second thread that waited here sees initialized and returns,
        // so the files are read only once.
        synchronized (SerializerChecker.class) {
            if (initialized) {
                return;
            }
            // When disabled, no list or cache is ever built; allow() returns before it touches
            // classCache.
            if (enabled) {
                // BlackList List
                String blackListFile = System.getProperty("com.talvazo.spark.io.security.SerializerChecker.blacklistFile");
                if (blackListFile == null) {
                    blackListFile = "security/blacklist";
                }
                // A missing file, in either class loader, raises IOException before initialized is
                // set, so allow() propagates it.
                readConfigFile(blackListFile, blacklist);
                // white List
                String whiteListFile = System.getProperty("com.talvazo.spark.io.security.SerializerChecker.whitelistFile");
                if (whiteListFile == null) {
                    whiteListFile = "security/whitelist";
                }
                readConfigFile(whiteListFile, whitelist);
                // initialize the cache
                initCache();
            }
            // flag completed load
            initialized = true;
        }
    }

    /**
     * This method returns true if this class is enabled.
     *
     * @return true indicates enabled, false not enabled.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Initialize the cache instance. By default the implementation is ConcurrentLRUCache.
     */
    private static void initCache() throws IOException {
        // 10 * 1024 = 10240 entries.
        int maxCache = 10 * 1024; // default 10K entries

        String maxCacheVal = System.getProperty("com.talvazo.spark.io.security.SerializerChecker.maxCacheSize");
        if (maxCacheVal != null) {
            try {
                int value = Integer.parseInt(maxCacheVal);
                // Zero, negative or unparsable values keep the default.
                if (value > 0) {
                    maxCache = value;
                }
            } catch (NumberFormatException nfe) {
                // ignore it, skip the invalid property value: use the default.
            }
        }

        String cacheClassVal = System.getProperty("com.talvazo.spark.io.security.SerializerChecker.cacheClass");
        if (cacheClassVal == null) {
            cacheClassVal = "com.talvazo.enterprise.common.cache.ConcurrentLRUCache";
        }
        try {
            ClassLoader loader = SerializerChecker.class.getClassLoader();
            Class cacheClass = loader.loadClass(cacheClassVal);
            // Any configured cache class must declare a constructor that takes one int, the
            // maximum size.
            Constructor<Cache<String, Boolean>> constructor = cacheClass.getDeclaredConstructor(int.class);
            classCache = constructor.newInstance(maxCache);
        } catch (Exception ex) {
            // Every reflective failure is reported as a single IOException from allow().
            throw new IOException("Failure to initialize cache!", ex);
        }
    }

    /**
     * allow checks if the given class is allowed, throws an exception if the class is in a black list
     *
     * @param className to be checked.
     */
    public static void allow(String className) throws IOException {
        if (!initialized) {
            loadLists();
        }
        // disabled?
        if (!enabled) {
            return;
        }
        // find in cache?
        Boolean allow = classCache.get(className);
        // Two threads may both miss and compute the same entry. The result depends only on the
        // name and the fixed lists, so the duplicate add stores an equal value.
        if (allow == null) {
            allow = matchesLists(className);
            classCache.add(className, allow);//insert in to the cache.
        }
        // A cached FALSE rejects the class without scanning the lists again.
        if (!allow) {
            throw new IOException("Class " + className + " is in blacklist!");
        }
    }

    /**
     * Check if the given class is included in lists: Blacklist and whilte list
     *
     * @param className
     *
     * @return true Allowed false not allowed
     */
    private static boolean matchesLists(String className) {
        // first the whilte list check
        if (whitelist != null) {
            // Whitelist wins: a name matching both lists is allowed.
            for (String prefix : whitelist) {
                if (matchesPattern(className, prefix)) {
                    return Boolean.TRUE;
                }
            }
        }
        //then check the black list
        for (String prefix : blacklist) {
            if (matchesPattern(className, prefix)) {
                return Boolean.FALSE;
            }
        }
        // A name on neither list is allowed.
        return Boolean.TRUE;
    }

    // checks if the name can be a match for the prefix.
    private static boolean matchesPattern(String className, String prefix) {
        // "java.util.*" becomes "java.util.", which matches the classes of that package and its
        // subpackages, not "java.utilities.X". An entry of "*" becomes "" and matches every name.
        if (prefix.endsWith(".*")) {
            prefix = prefix.substring(0, prefix.length() - 1);
            if (className.startsWith(prefix)) {
                return true;
            }
        } else if (prefix.endsWith("*")) {
            prefix = prefix.substring(0, prefix.length() - 1);
            if (className.startsWith(prefix)) {
                return true;
            }
        } else if (className.equals(prefix)) {
            return true;
        }
        return false;
    }

    /**
     * Read config file and store in a list of strings
     *
     * @param configFile config file name.
     */
    private static void readConfigFile(String configFile, List<String> nameList) throws IOException {
        InputStream in = null;
        BufferedReader reader = null;
        try {
            in = openConfigStream(configFile);
            // openConfigStream never returns null
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first also treats indented "#" or "//" lines as comments.
                line = line.trim();
                // ignore lines with # or //
                if (!line.startsWith("#") && !line.startsWith("//")) {
                    nameList.add(line);
                }
            }
        } finally {
            // Closing the reader also closes the wrapped stream. The second close is guarded by
            // its own catch.
            if (reader != null) {
                reader.close();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    // opens the given config file from the class loader or the context class loader.
    private static InputStream openConfigStream(String configFile) throws IOException {
        // This class's own loader is tried first, then the thread context loader. The context
        // loader is consulted only when it is a different loader.
        ClassLoader loader = SerializerChecker.class.getClassLoader();
        InputStream in = loader.getResourceAsStream(configFile);
        if (in != null) {
            return in;
        }
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != loader) {
            in = contextLoader.getResourceAsStream(configFile);
            if (in != null) {
                return in;
            }
        }
        throw new IOException("Could not read config file: " + configFile + "!");
    }

}
