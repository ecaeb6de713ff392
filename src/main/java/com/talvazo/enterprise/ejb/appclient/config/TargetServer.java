/*
 * JAXB fills these fields from attributes by field access after creating the object with its
 * no-argument constructor, so the field initializer runs first. Callers read address, port and
 * protocol through the getters.
 */
package com.talvazo.enterprise.ejb.appclient.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A server the client connects to: {@code <target-server name="" address="" port="" protocol=""/>};
 * protocol is sparkTCP or sparkHTTP.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class TargetServer {

    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "address", required = true)
    protected String address;
    /**
     * An int, so a port attribute that is absent leaves 0 rather than null.
     */
    @XmlAttribute(name = "port", required = true)
    protected int port;
    /**
     * Initialized so that a missing protocol attribute leaves "sparkTCP"; a protocol attribute
     * that is present replaces it.
     */
    @XmlAttribute(name = "protocol")
    protected String protocol = "sparkTCP";

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }
}
