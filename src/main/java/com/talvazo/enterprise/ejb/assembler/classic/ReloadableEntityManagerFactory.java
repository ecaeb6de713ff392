package com.talvazo.enterprise.ejb.assembler.classic;

import java.util.HashMap;
import java.util.Map;

/**
 * A persistence unit's EntityManagerFactory, made on first use by
 * {@code javax.persistence.Persistence.createEntityManagerFactory} of the module's loader (the
 * client brings the JPA provider).
 */
public class ReloadableEntityManagerFactory {

    private final ClassLoader classLoader;
    private final PersistenceUnitInfo unitInfo;
    private final Map<?, ?> properties;
    private Object delegate;

    public ReloadableEntityManagerFactory(ClassLoader classLoader, PersistenceUnitInfo unitInfo, Map<?, ?> properties) {
        this.classLoader = classLoader;
        this.unitInfo = unitInfo;
        // A null map becomes an empty one, since the map is passed on to
        // createEntityManagerFactory.
        this.properties = properties == null ? new HashMap<Object, Object>() : properties;
    }

    /** The javax.persistence.EntityManagerFactory. */
    public synchronized Object getDelegate() throws Exception {
        // Made once per instance, under the lock. If creation fails the field stays null, and the
        // next call tries again.
        if (delegate == null) {
            // Called by reflection through the module's loader, so this class needs no JPA API on
            // its own class path.
            Class<?> persistence = Class.forName("javax.persistence.Persistence", true, classLoader);
            delegate = persistence.getMethod("createEntityManagerFactory", String.class, Map.class)
                .invoke(null, unitInfo.name, properties);
        }
        return delegate;
    }
}
