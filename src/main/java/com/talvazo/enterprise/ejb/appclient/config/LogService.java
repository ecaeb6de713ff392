package com.talvazo.enterprise.ejb.appclient.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * {@code <log-service file="" level=""/>}: where and how much the client logs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class LogService {

    /**
     * Both attributes are optional and stay null when absent; the properties come from child
     * <property> elements.
     */
    @XmlAttribute(name = "file")
    protected String file;
    @XmlAttribute(name = "level")
    protected String level;
    protected List<Property> property;
}
