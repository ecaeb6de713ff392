/*
 * A name and value pair nested inside the other configuration elements. JAXB sets both fields from
 * attributes by field access, and the getters return null for an attribute that is absent.
 */
package com.talvazo.enterprise.ejb.appclient.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * {@code <property name="" value=""/>}
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Property {

    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "value", required = true)
    protected String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
