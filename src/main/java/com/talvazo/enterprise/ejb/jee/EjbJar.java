/*
 * Holds what is parsed from one ejb-jar descriptor as plain mutable state: two scalar settings set
 * through setters, and two lists that the reader fills in place through their getters, which hand
 * out the live lists.
 */
package com.talvazo.enterprise.ejb.jee;

import java.util.ArrayList;
import java.util.List;

/**
 * What the container reads of META-INF/ejb-jar.xml: the beans and the application exceptions of
 * the assembly descriptor.
 */
public class EjbJar {

    private String moduleName;

    /**
     * False until setMetadataComplete is called.
     */
    private boolean metadataComplete;

    /**
     * Final and created here, so the list is never null; beans are added through
     * getEnterpriseBeans.
     */
    private final List<EnterpriseBean> enterpriseBeans = new ArrayList<EnterpriseBean>();

    private final List<String> applicationExceptions = new ArrayList<String>();

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public boolean isMetadataComplete() {
        return metadataComplete;
    }

    public void setMetadataComplete(boolean metadataComplete) {
        this.metadataComplete = metadataComplete;
    }

    public List<EnterpriseBean> getEnterpriseBeans() {
        return enterpriseBeans;
    }

    /** Class names from assembly-descriptor/application-exception. */
    public List<String> getApplicationExceptions() {
        return applicationExceptions;
    }
}
