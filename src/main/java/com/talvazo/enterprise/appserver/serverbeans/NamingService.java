/*
 * Configuration interface for the naming-service element.
 */
package com.talvazo.enterprise.appserver.serverbeans;

import com.talvazo.enterprise.appserver.serverbeans.web.JndiResource;
import com.talvazo.enterprise.config.annotation.Element;
import com.talvazo.enterprise.config.annotation.RootElement;

import java.util.List;

/**
 * The global JNDI resources of the web container.
 */
@RootElement(name = "naming-service")
public interface NamingService {

    /**
     * Returns every jndi-resource child, although the getter name is singular.
     */
    @Element(name = "jndi-resource", type = JndiResource.class)
    public List<JndiResource> getJndiResource();

}
