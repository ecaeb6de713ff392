package com.talvazo.enterprise.appserver.serverbeans.web;

import com.talvazo.enterprise.appserver.serverbeans.Property;
import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.Element;
import com.talvazo.enterprise.config.annotation.RootElement;

import java.util.List;

/**
 * A global JNDI resource. resource-type picks the kind (resource, ejb, local-ejb, environment,
 * resource-env-ref, resource-link, service-ref, message-destination-ref); the other getters are
 * copied onto the resource description by name.
 */
@RootElement(name = "jndi-resource")
public interface JndiResource {

    /**
     * The only required attribute.
     */
    @Attribute(name = "name", required = true)
    public String getName();

    @Attribute(name = "type")
    public String getType();

    @Attribute(name = "auth")
    public String getAuth();

    @Attribute(name = "description")
    public String getDescription();

    /**
     * When absent, the kind is "resource". Other values name one of the kinds listed above.
     */
    @Attribute(name = "resource-type", defaultValue = "resource")
    public String getResourceType();

    @Attribute(name = "pathname")
    public String getPathname();

    /**
     * Text, like every attribute here, and defaults to "true".
     */
    @Attribute(name = "enabled", defaultValue = "true")
    public String getEnabled();

    @Element(name = "property", type = Property.class)
    public List<Property> getProperties();

}
