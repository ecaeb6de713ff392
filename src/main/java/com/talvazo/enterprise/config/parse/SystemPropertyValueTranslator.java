package com.talvazo.enterprise.config.parse;

import com.talvazo.enterprise.appserver.common.util.SystemPropertyConstants;

/**
 * Replaces "${name}" tokens in configuration values with system properties; tokens of unset
 * properties are kept as they are.
 */
public class SystemPropertyValueTranslator {

    /**
     * The translator is stateless, so a single eagerly made instance serves every caller.
     */
    private static final SystemPropertyValueTranslator instance = new SystemPropertyValueTranslator();

    private SystemPropertyValueTranslator() {
    }

    public static SystemPropertyValueTranslator getInstance() {
        return instance;
    }

    /**
     * @return the value with its tokens replaced; null for null
     */
    public String getTranslatedValue(String value) {
        return value == null ? null : SystemPropertyConstants.replace(value);
    }

    /**
     * @return true if the value is written as a system property reference, "${...}"
     */
    public boolean isVariable(String value) {
        // This checks only the syntax, not whether the property is set.
        return value != null && SystemPropertyConstants.isSystemPropertySyntax(value);
    }
}
