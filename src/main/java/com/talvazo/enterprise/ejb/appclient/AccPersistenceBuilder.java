/*
 * Wraps a client persistence unit in a ReloadableEntityManagerFactory.
 */
package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.assembler.classic.PersistenceUnitInfo;
import com.talvazo.enterprise.ejb.assembler.classic.ReloadableEntityManagerFactory;

import java.util.Map;

/**
 * Makes the EntityManagerFactory of a client's persistence unit.
 */
public class AccPersistenceBuilder {

    public ReloadableEntityManagerFactory createEntityManagerFactory(PersistenceUnitInfo info, ClassLoader classLoader,
                                                                     Map<?, ?> properties) {
        // Nothing is cached: each call builds a new factory from the given loader, unit info and
        // properties.
        return new ReloadableEntityManagerFactory(classLoader, info, properties);
    }
}
