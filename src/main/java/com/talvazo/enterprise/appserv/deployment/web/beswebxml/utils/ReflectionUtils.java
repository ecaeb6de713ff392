package com.talvazo.enterprise.appserv.deployment.web.beswebxml.utils;

import java.lang.reflect.Method;

/**
 * Reflection look-ups for the settings that configure beans by name.
 */
public class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * The public method of this name (inherited ones too); the one with the fewest parameters when
     * it is overloaded.
     *
     * @throws NoSuchMethodException when the class has no such public method
     */
    public static Method getMethod(Class<?> clazz, String name) throws NoSuchMethodException {
        Method found = null;
        // getMethods covers inherited public methods only, so a protected or private method is
        // never found.
        for (Method method : clazz.getMethods()) {
            // Strict less-than: of two overloads with equal counts, the one getMethods returned
            // first is kept.
            if (method.getName().equals(name)
                    && (found == null || method.getParameterCount() < found.getParameterCount())) {
                found = method;
            }
        }
        if (found == null) {
            throw new NoSuchMethodException(clazz.getName() + "." + name);
        }
        return found;
    }
}
