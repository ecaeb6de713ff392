package com.talvazo.enterprise.ejb.jee;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * What is read of META-INF/application-client.xml: the callback handler, the post-construct
 * callbacks, the environment references and the data-source definitions.
 */
public class ApplicationClient {

    /**
     * Null until set, for example when the descriptor names no handler.
     */
    private String callbackHandler;

    private final List<LifecycleCallback> postConstruct = new ArrayList<LifecycleCallback>();

    private final List<JndiReference> references = new ArrayList<JndiReference>();

    private final List<Properties> dataSources = new ArrayList<Properties>();

    public String getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(String callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    /**
     * Returns the live list; parsing fills it in place.
     */
    public List<LifecycleCallback> getPostConstruct() {
        return postConstruct;
    }

    public List<JndiReference> getReferences() {
        return references;
    }

    /** The reference of that name, or null. */
    public JndiReference getReference(String name) {
        for (JndiReference reference : references) {
            // The first match in list order wins. A null name argument matches nothing, and a
            // reference whose name is null throws NullPointerException.
            if (reference.getName().equals(name)) {
                return reference;
            }
        }
        return null;
    }

    /**
     * The {@code <data-source>} definitions, each by its element names (name, class-name, url,
     * user, password, ...) and its property names.
     */
    public List<Properties> getDataSources() {
        return dataSources;
    }
}
