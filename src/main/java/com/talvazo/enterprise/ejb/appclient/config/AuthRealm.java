/*
 * JAXB fills this type by field access: name and classname come from attributes, and the
 * unannotated property list comes from repeated property child elements, whose element name is the
 * field name.
 */
package com.talvazo.enterprise.ejb.appclient.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * {@code <auth-realm name="" classname=""><property .../></auth-realm>}: the realm of the client's
 * user.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class AuthRealm {

    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "classname")
    protected String classname;
    protected List<Property> property;
}
