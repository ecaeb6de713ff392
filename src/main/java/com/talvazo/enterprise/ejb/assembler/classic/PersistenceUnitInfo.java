package com.talvazo.enterprise.ejb.assembler.classic;

/**
 * A persistence unit of a module.
 */
public class PersistenceUnitInfo {

    /** The unit name and the hash of its root URL, unique within the JVM. */
    public String id;
    /**
     * The name that persistence-unit-refs resolve by, and the one given to JPA.
     */
    public String name;
    public String persistenceUnitRootUrl;
}
