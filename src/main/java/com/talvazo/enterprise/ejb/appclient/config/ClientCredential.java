/*
 * JAXB fills the fields directly from the element's attributes, with user-name and password marked
 * required. The property list has no annotation, so it is read from repeated property child
 * elements named after the field.
 */
package com.talvazo.enterprise.ejb.appclient.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * {@code <client-credential user-name="" password="" realm=""/>}: the client's default user.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class ClientCredential {

    @XmlAttribute(name = "user-name", required = true)
    protected String userName;
    @XmlAttribute(name = "password", required = true)
    protected String password;
    @XmlAttribute(name = "realm")
    protected String realm;
    protected List<Property> property;
}
