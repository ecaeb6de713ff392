package com.talvazo.enterprise.ejb.jee;

import java.util.ArrayList;
import java.util.List;

/**
 * One name of a component's environment, from the descriptor or an annotation: an
 * {@code <env-entry>}, {@code <ejb-ref>}, {@code <resource-ref>} (or resource-env-ref) or
 * {@code <persistence-unit-ref>}. The name is relative to java:comp/env unless it starts with
 * "java:".
 */
public class JndiReference {

    public enum Kind { ENV_ENTRY, EJB_REF, RESOURCE_REF, PERSISTENCE_UNIT_REF }

    private final Kind kind;
    /**
     * Compared exactly by ApplicationClient.getReference, so "a" and "java:comp/env/a" do not
     * match each other.
     */
    private final String name;
    /** env-entry-type, the remote (business) interface of an ejb-ref, res-type */
    private String type;
    /** the home interface of an EJB 2.x ejb-ref */
    private String home;
    /** env-entry-value; the unit-name of a persistence-unit-ref */
    private String value;
    /**
     * The ejbLink, mappedName and lookupName fields are null until set.
     */
    private String ejbLink;
    private String mappedName;
    private String lookupName;
    /**
     * The live list: one reference may inject into several targets.
     */
    private final List<InjectionTarget> injectionTargets = new ArrayList<InjectionTarget>();

    /**
     * Only kind and name are fixed here; the other fields are set afterwards by setters.
     */
    public JndiReference(Kind kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public Kind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getEjbLink() {
        return ejbLink;
    }

    public void setEjbLink(String ejbLink) {
        this.ejbLink = ejbLink;
    }

    public String getMappedName() {
        return mappedName;
    }

    public void setMappedName(String mappedName) {
        this.mappedName = mappedName;
    }

    public String getLookupName() {
        return lookupName;
    }

    public void setLookupName(String lookupName) {
        this.lookupName = lookupName;
    }

    public List<InjectionTarget> getInjectionTargets() {
        return injectionTargets;
    }
}
