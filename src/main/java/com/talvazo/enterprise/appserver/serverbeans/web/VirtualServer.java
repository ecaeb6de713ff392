package com.talvazo.enterprise.appserver.serverbeans.web;

import com.talvazo.enterprise.appserver.serverbeans.Property;
import com.talvazo.enterprise.config.annotation.Attribute;
import com.talvazo.enterprise.config.annotation.Element;
import com.talvazo.enterprise.config.annotation.RootElement;

import java.util.List;

/**
 * A virtual server (host) of the web container, selected by its id.
 */
@RootElement(name = "virtual-server")
public interface VirtualServer {

    /**
     * Required key the virtual server is selected by in config paths.
     */
    @Attribute(name = "id", required = true)
    public String getId();

    /** Comma-separated host names. */
    @Attribute(name = "hosts", defaultValue = "localhost")
    public String getHosts();

    /** "on", "off" or "disabled". */
    @Attribute(name = "state", defaultValue = "on")
    public String getState();

    /**
     * Property children sit directly under virtual-server, with no wrapper element, unlike a
     * session manager's properties.
     */
    @Element(name = "property", type = Property.class)
    public List<Property> getProperties();

}
