package com.talvazo.enterprise.web;

import com.talvazo.enterprise.appserver.serverbeans.Property;
import org.apache.tomcat.util.IntrospectionUtils;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies configuration bean values onto web container objects (naming resources and the like)
 * through their setters.
 */
public class BeanInspectUtils {
    private static final Logger _logger = Logger.getLogger(BeanInspectUtils.class.getName());

    /**
     * Copies every non-null String value of the bean's getters to the target; the property name
     * is the getter's name without "get", first letter lower-cased (getResourceType -> resourceType).
     */
    public static void transmitProperties(Object target, Object sourceBean) {
        if (sourceBean == null) {
            return;
        }
        for (Method getter : sourceBean.getClass().getMethods()) {
            String methodName = getter.getName();
            // Only public instance getters with no arguments, returning String and with a name
            // longer than "get"; getClass returns Class and is skipped.
            if (!methodName.startsWith("get") || methodName.length() == 3 || getter.getParameterCount() != 0
                    || getter.getReturnType() != String.class || Modifier.isStatic(getter.getModifiers())) {
                continue;
            }
            try {
                Object value = getter.invoke(sourceBean);
                if (value != null) {
                    // decapitalize keeps a name starting with two capitals as it is: getURL ->
                    // URL, getResourceType -> resourceType.
                    transmitProperty(target, Introspector.decapitalize(methodName.substring(3)), (String) value);
                }
            } catch (Exception ex) {
                // A failing getter is only logged; the remaining getters are still copied.
                _logger.log(Level.WARNING, "Failed to read " + methodName + " of " + sourceBean, ex);
            }
        }
    }

    /**
     * Sets each property's value on the target by its name.
     */
    public static void transmitProperties(Object target, List<Property> properties) {
        if (properties == null) {
            return;
        }
        for (Property property : properties) {
            // A name repeated in the list is set again, so its last value is the one left on the
            // target.
            transmitProperty(target, property.getName(), property.getValue());
        }
    }

    /**
     * Calls the target's setter for the name, converting the value to the setter's type; without
     * such a setter the target's setProperty(name, value) receives it.
     */
    public static void transmitProperty(Object target, String name, String value) {
        // A null name or value is dropped without a warning.
        if (name == null || value == null) {
            return;
        }
        // A property that cannot be set is only logged; the caller is not told.
        if (!IntrospectionUtils.setProperty(target, name, value)) {
            _logger.log(Level.WARNING, "Property " + name + " cannot be set on " + target.getClass().getName());
        }
    }
}
