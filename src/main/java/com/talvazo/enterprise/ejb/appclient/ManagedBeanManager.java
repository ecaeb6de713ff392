package com.talvazo.enterprise.ejb.appclient;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client's @ManagedBean classes, by bean name (the annotation's value, else the simple class
 * name).
 */
public class ManagedBeanManager {

    private final Map<String, Class<?>> managedBeans = new LinkedHashMap<String, Class<?>>();

    public synchronized void addManagedBean(String name, Class<?> beanClass) {
        // A second bean of the same name replaces the first and keeps the first one's place in the
        // order.
        managedBeans.put(name, beanClass);
    }

    public synchronized Map<String, Class<?>> getManagedBeans() {
        // A snapshot: beans added afterwards are not seen by the caller.
        return Collections.unmodifiableMap(new LinkedHashMap<String, Class<?>>(managedBeans));
    }
}
