package com.talvazo.enterprise.appserver.common.util;

/**
 * String checks shared by the server's modules.
 */
public class StringUtils {

    private StringUtils() {
    }

    /** @return true for null or "" */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** @return true for null, "" or whitespace only */
    public static boolean isBlank(String value) {
        // trim removes characters up to ' ', so control characters count as blank; a non-breaking
        // space does not.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /**
     * Turns a dashed name into lower camel case: "instance-name" becomes "instanceName".
     */
    public static String strikeToCamel(String value) {
        // Names without a dash, and null, are returned unchanged.
        if (value == null || value.indexOf('-') < 0) {
            return value;
        }
        StringBuilder result = new StringBuilder(value.length());
        boolean upper = false;
        for (char c : value.toCharArray()) {
            // A dash uppercases the next character. "a--b" gives "aB", "a-" gives "a", and "-a"
            // gives "A".
            if (c == '-') {
                upper = true;
            } else {
                result.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return result.toString();
    }
}
