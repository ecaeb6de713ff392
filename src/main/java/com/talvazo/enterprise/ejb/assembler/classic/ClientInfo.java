package com.talvazo.enterprise.ejb.assembler.classic;

import com.talvazo.enterprise.ejb.Injection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the client container binds for a client module. Names of envEntries and refs are relative
 * to java:comp/env unless they start with "java:".
 */
public class ClientInfo {

    public String moduleId;
    /** The client jar. */
    public String path;
    /**
     * Never null after ClientInfoBuilder.build, which refuses a module without a main class.
     */
    public String mainClass;
    public String callbackHandler;
    /** Env-entry values, converted to their types. */
    public final Map<String, Object> envEntries = new LinkedHashMap<String, Object>();
    /** EJB and resource references: the name the server binds the target under. */
    public final Map<String, String> remoteRefs = new LinkedHashMap<String, String>();
    /** Persistence-unit references: the id of the unit. */
    public final Map<String, String> persistenceUnitRefs = new LinkedHashMap<String, String>();
    /**
     * Holds only the targets of bound references, named relative to java:comp, e.g. "env/jdbc/db".
     */
    public final List<Injection> injections = new ArrayList<Injection>();
    /**
     * Filled before the references, which point to these units by id.
     */
    public final List<PersistenceUnitInfo> persistenceUnits = new ArrayList<PersistenceUnitInfo>();
}
