/*
 * Carries one bean declaration from ejb-jar.xml as plain fields: its kind, its names, the class
 * names of its views and, for entities, its persistence settings. Every scalar field starts null
 * and is filled through its setter. The two business-interface lists are created here and filled
 * in place through their getters, so they are never null and always hold what was added.
 */
package com.talvazo.enterprise.ejb.jee;

import java.util.ArrayList;
import java.util.List;

/**
 * One {@code <session>} or {@code <entity>} of ejb-jar.xml. Class names are kept as written.
 */
public class EnterpriseBean {

    /**
     * getKind returns null until setKind is called; nothing in this class ties sessionType or
     * persistenceType to the kind that is set.
     */
    public enum Kind { SESSION, ENTITY, MESSAGE_DRIVEN }

    private Kind kind;
    private String ejbName;
    private String mappedName;
    private String ejbClass;
    private String sessionType;
    /**
     * home and remote are the remote home and component interfaces, and localHome and local are
     * their local counterparts; each stays null when it is not declared.
     */
    private String home;
    private String remote;
    private String localHome;
    private String local;
    private String persistenceType;
    private String primKeyClass;
    /**
     * These hold business-interface class names, one entry per added element, and duplicates are
     * kept as they were added.
     */
    private final List<String> businessRemote = new ArrayList<String>();
    private final List<String> businessLocal = new ArrayList<String>();

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public String getEjbName() {
        return ejbName;
    }

    public void setEjbName(String ejbName) {
        this.ejbName = ejbName;
    }

    public String getMappedName() {
        return mappedName;
    }

    public void setMappedName(String mappedName) {
        this.mappedName = mappedName;
    }

    public String getEjbClass() {
        return ejbClass;
    }

    public void setEjbClass(String ejbClass) {
        this.ejbClass = ejbClass;
    }

    /** Stateless, Stateful or Singleton; null for entities. */
    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getRemote() {
        return remote;
    }

    public void setRemote(String remote) {
        this.remote = remote;
    }

    public String getLocalHome() {
        return localHome;
    }

    public void setLocalHome(String localHome) {
        this.localHome = localHome;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    /** Bean or Container; null for session beans. */
    public String getPersistenceType() {
        return persistenceType;
    }

    public void setPersistenceType(String persistenceType) {
        this.persistenceType = persistenceType;
    }

    public String getPrimKeyClass() {
        return primKeyClass;
    }

    public void setPrimKeyClass(String primKeyClass) {
        this.primKeyClass = primKeyClass;
    }

    public List<String> getBusinessRemote() {
        return businessRemote;
    }

    public List<String> getBusinessLocal() {
        return businessLocal;
    }
}
