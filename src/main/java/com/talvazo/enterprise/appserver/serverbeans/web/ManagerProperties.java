package com.talvazo.enterprise.appserver.serverbeans.web;

import com.talvazo.enterprise.appserver.serverbeans.Property;
import com.talvazo.enterprise.config.annotation.Element;
import com.talvazo.enterprise.config.annotation.RootElement;

import java.util.List;

/**
 * The settings of a session manager, as properties named after its setters ("max-total").
 */
@RootElement(name = "manager-properties")
public interface ManagerProperties {

    /**
     * The property children, one per manager setting, each named after a setter in dashed form
     * such as "max-total".
     */
    @Element(name = "property", type = Property.class)
    public List<Property> getProperties();

}
