/*
 * Checks the operating system name, read once at class load and lower-cased with English rules.
 */
package com.talvazo.enterprise.appserver.common.util;

import java.util.Locale;

/**
 * Operating system checks.
 */
public class OSUtils {

    /**
     * Empty when os.name is unset, so isHP then returns false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    private OSUtils() {
    }

    /**
     * @return true on HP-UX
     */
    public static boolean isHP() {
        return OS_NAME.startsWith("hp-ux") || OS_NAME.startsWith("hpux");
    }
}
