package com.talvazo.enterprise.appserv.deployment.web.beswebxml.utils;

import com.talvazo.enterprise.appserver.common.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Sets the properties of an object from name/value settings through its one-argument setters:
 * with {@link PropertyNameMode#CAMEL} the name "max-total" sets {@code setMaxTotal}. The text is
 * turned into the setter's parameter type (String, int, long, boolean and their
 * wrappers).
 */
public class PropertiesSetter {

    public enum PropertyNameMode {
        /** a dashed name is turned into camel case first */
        CAMEL
    }

    private final Class<?> type;

    private final PropertyNameMode mode;

    public PropertiesSetter(Class<?> type, PropertyNameMode mode) {
        this.type = type;
        this.mode = mode;
    }

    /**
     * @throws IllegalArgumentException for a name without a setter or a value the setter's type
     *         cannot take
     */
    public void configureProperties(Object target, Map<String, String> properties) {
        // Entries are applied in the map's iteration order. The first failure throws, and the
        // properties set before it stay set.
        for (Map.Entry<String, String> property : properties.entrySet()) {
            // A null mode leaves names as given. With CAMEL, "max-total" becomes "maxTotal", and
            // the next line looks up "setMaxTotal".
            String name = mode == PropertyNameMode.CAMEL ? StringUtils.strikeToCamel(property.getKey()) : property.getKey();
            Method setter = setter("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
            if (setter == null) {
                throw new IllegalArgumentException("No setter for property " + property.getKey() + " in " + type.getName());
            }
            try {
                // target must be an instance of type; otherwise invoke throws
                // IllegalArgumentException. Index 0 is present because setter() only returns
                // one-argument methods.
                setter.invoke(target, convert(property.getValue(), setter.getParameterTypes()[0]));
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot set property " + property.getKey(), e);
            } catch (InvocationTargetException e) {
                // The setter's own exception is attached as the cause, not the reflection wrapper.
                throw new IllegalArgumentException("Cannot set property " + property.getKey(), e.getCause());
            }
        }
    }

    private Method setter(String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                return method;
            }
        }
        return null;
    }

    private static Object convert(String value, Class<?> target) {
        // A null value is passed through. For a primitive parameter, invoke then rejects it with
        // IllegalArgumentException. String values are not trimmed.
        if (target == String.class || value == null) {
            return value;
        }
        // " 10 " parses as 10. Text that is not a number throws NumberFormatException, an
        // IllegalArgumentException.
        String text = value.trim();
        if (target == int.class || target == Integer.class) {
            return Integer.valueOf(text);
        }
        if (target == long.class || target == Long.class) {
            return Long.valueOf(text);
        }
        // Only "true" in any case gives true. Any other text, "yes" included, gives false rather
        // than an error.
        if (target == boolean.class || target == Boolean.class) {
            return Boolean.valueOf(text);
        }
        throw new IllegalArgumentException("Cannot set a " + target.getName() + " from text");
    }
}
