package com.talvazo.enterprise.ejb.appclient.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The element configures the containers where the EJB
 * modules will be reside.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "namingService",
    "targetServer",
    "authRealm",
    "clientCredential",
    "logService",
    "messageSecurityConfig",
    "property"
})
@XmlRootElement(name = "client-container")
public class ClientContainer {

    // The attribute is optional; a null field means it was absent from the XML, and the getter
    // then reports true rather than false.
    @XmlAttribute(name = "send-password")
    @XmlJavaTypeAdapter(BooleanAdapter.class)
    protected Boolean sendPassword;
    @XmlElement(name = "naming-service")
    protected NamingService namingService;
    // Marked required, so a document without any target-server element is expected to fail schema
    // validation, but the field itself can still be null after unmarshalling.
    @XmlElement(name = "target-server", required = true)
    protected List<TargetServer> targetServer;
    @XmlElement(name = "auth-realm")
    protected AuthRealm authRealm;
    @XmlElement(name = "client-credential")
    protected ClientCredential clientCredential;
    @XmlElement(name = "log-service")
    protected LogService logService;
    @XmlElement(name = "message-security-config")
    protected List<MessageSecurityConfig> messageSecurityConfig;
    // With field access and no annotation, JAXB maps this list to elements named after the field,
    // "property".
    protected List<Property> property;

    /**
     * Gets the value of the sendPassword property.
     *
     */
    public boolean isSendPassword() {
        // An absent send-password attribute defaults to true by running the literal through the
        // same adapter used for the XML value.
        if (sendPassword == null) {
            return new BooleanAdapter().unmarshal("true");
        } else {
            return sendPassword;
        }
    }

    /**
     * Sets the value of the sendPassword property.
     *
     */
    public void setSendPassword(Boolean value) {
        this.sendPassword = value;
    }

    /**
     * Gets the value of the namingService property.
     *
     */
    public NamingService getNamingService() {
        return namingService;
    }

    /**
     * Sets the value of the namingService property.
     *
     */
    public void setNamingService(NamingService namingService) {
        this.namingService = namingService;
    }

    /**
     * Gets the value of the targetServer property.
     *
     */
    public List<TargetServer> getTargetServer() {
        // The list is created on first access and returned live, so callers add entries to it
        // directly; there is no setter.
        if (targetServer == null) {
            targetServer = new ArrayList<TargetServer>();
        }
        return this.targetServer;
    }

    /**
     * Gets the value of the authRealm property.
     *
     */
    public AuthRealm getAuthRealm() {
        return authRealm;
    }

    /**
     * Sets the value of the authRealm property.
     *
     */
    public void setAuthRealm(AuthRealm value) {
        this.authRealm = value;
    }

    /**
     * Gets the value of the clientCredential property.
     *
     */
    public ClientCredential getClientCredential() {
        return clientCredential;
    }

    /**
     * Sets the value of the clientCredential property.
     *
     */
    public void setClientCredential(ClientCredential value) {
        this.clientCredential = value;
    }

    /**
     * Gets the value of the logService property.
     *
     */
    public LogService getLogService() {
        return logService;
    }

    /**
     * Sets the value of the logService property.
     *
     */
    public void setLogService(LogService value) {
        this.logService = value;
    }

    /**
     * Gets the value of the messageSecurityConfig property.
     *
     */
    public List<MessageSecurityConfig> getMessageSecurityConfig() {
        // Same lazy, live-list rule as target servers: never null to callers, and edits go
        // straight into this object.
        if (messageSecurityConfig == null) {
            messageSecurityConfig = new ArrayList<MessageSecurityConfig>();
        }
        return this.messageSecurityConfig;
    }

    /**
     * Gets the value of the property property.
     *
     */
    public List<Property> getProperty() {
        // Lazily created so callers never see null, even when the XML had no property elements.
        if (property == null) {
            property = new ArrayList<Property>();
        }
        return this.property;
    }

}
