/*
 * JAXB fills these fields by field access: auth-layer, which is marked required, and the two
 * optional provider names come from attributes. The unannotated property list comes from child
 * elements named property. Attributes that are absent leave their fields null.
 */
package com.talvazo.enterprise.ejb.appclient.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * {@code <message-security-config auth-layer="" default-provider="" default-client-provider=""/>}
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class MessageSecurityConfig {

    /**
     * required = true declares the attribute mandatory for the binding; the two provider
     * attributes below are optional.
     */
    @XmlAttribute(name = "auth-layer", required = true)
    protected String authLayer;
    @XmlAttribute(name = "default-provider")
    protected String defaultProvider;
    @XmlAttribute(name = "default-client-provider")
    protected String defaultClientProvider;
    protected List<Property> property;
}
