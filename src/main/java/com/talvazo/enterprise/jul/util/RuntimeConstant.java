package com.talvazo.enterprise.jul.util;

import com.talvazo.enterprise.appserver.common.util.SystemPropertyConstants;

/**
 * Logging switches, read once from system properties.
 */
public class RuntimeConstant {

    /** Records are written by a background thread, which cannot see the caller's stack. */
    public static boolean ASYNC_LOGGER = Boolean.parseBoolean(System.getProperty(
            SystemPropertyConstants.ASYNC_LOGGER, SystemPropertyConstants.ASYNC_LOGGER_DEFAULT_VALUE));

    /** Every record carries its source class and method, not only FINE and below. */
    public static boolean LOG_SOURCE_IN_KEY_VALUE =
            Boolean.getBoolean("com.talvazo.enterprise.log.sourceInKeyValue");

    /**
     * Never instantiated. The switches are static and not final, so they can be reassigned after
     * class load.
     */
    private RuntimeConstant() {
    }
}
