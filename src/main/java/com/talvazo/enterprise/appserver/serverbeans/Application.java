package com.talvazo.enterprise.appserver.serverbeans;

import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.Element;

import java.util.List;

/**
 * Attributes shared by every kind of application element.
 */
public interface Application {

    /**
     * The key attribute for every application kind, BeanPathConstants.APPLICATION_KEY_NAME.
     */
    @Attribute(name = "name", required = true)
    public String getName();

    @Attribute(name = "enabled", defaultValue = "true")
    public boolean isEnabled();

    @Attribute(name = "object-type", defaultValue = "user")
    public String getObjectType();

    @Attribute(name = "description")
    public String getDescription();

    /**
     * Boxed, unlike the other getters here. Defaults to 100.
     */
    @Attribute(name = "deploy-order", defaultValue = "100")
    public Integer getDeployOrder();

    /** The unpacked application; may hold ${...}. */
    @Attribute(name = "location", required = true)
    public String getLocation();

    /** The archive it was deployed from; null for a directory deployment. */
    @Attribute(name = "app-location")
    public String getAppLocation();

    @Attribute(name = "xml-validation", defaultValue = "false")
    public boolean isXmlValidation();

    /**
     * Free-form name/value pairs, and may be empty.
     */
    @Element(name = "property", type = Property.class)
    public List<Property> getProperties();

}
