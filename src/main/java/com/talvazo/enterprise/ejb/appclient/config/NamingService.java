package com.talvazo.enterprise.ejb.appclient.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The element configures a client configure information.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "property"
})
@XmlRootElement(name = "naming-service")
public class NamingService {

    // The normalized string adapter replaces tabs and line breaks with spaces, so the stored class
    // name has no embedded line breaks.
    @XmlAttribute(name = "initial-context-factory", required = false)
    @XmlJavaTypeAdapter(NormalizedStringAdapter.class)
    private String initialContextFactory;
    @XmlElement(name = "property")
    protected List<Property> property;

    /**
     * Gets the value of the initialContextFactory property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getInitialContextFactory() {
        return initialContextFactory;
    }

    /**
     * Sets the value of the initialContextFactory property.
     *
     * @param initialContextFactory allowed object is {@link String }
     *
     */
    public void setInitialContextFactory(String initialContextFactory) {
        this.initialContextFactory = initialContextFactory;
    }

    /**
     * Gets the value of the property property.
     *
     * @return possible object is a list of {@link Property }
     *
     */
    public List<Property> getProperty() {
        // Unlike the client container lists, this one is not created lazily, so callers get null
        // when no property element was present.
        return property;
    }

    /**
     * Sets the value of the property property.
     *
     * @param property allowed object is a list of {@link Property }
     *
     */
    public void setProperty(List<Property> property) {
        // Stores the caller's list itself, so later changes to that list are visible here.
        this.property = property;
    }

}
