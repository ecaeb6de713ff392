package com.talvazo.enterprise.appserv.deployment.utils;

import java.util.List;

/**
 * String helpers of the deployment.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** "shop.war" gives "shop"; a name without a dot is returned as it is. */
    public static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a name with a leading dot, such as ".profile", whole.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** "shop.war" gives ".war"; a name without a dot gives "". */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A name with a leading dot, such as ".profile", gives "".
        return dot > 0 ? fileName.substring(dot) : "";
    }

    /** The items separated by ", ". */
    public static String toString(List<?> items) {
        StringBuilder text = new StringBuilder();
        for (Object item : items) {
            // The separator goes only between items, so an empty list gives "".
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(item);
        }
        return text.toString();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
