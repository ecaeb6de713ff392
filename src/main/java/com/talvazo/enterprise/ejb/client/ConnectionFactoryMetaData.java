package com.talvazo.enterprise.ejb.client;

import java.io.Serializable;
import java.util.Properties;

/**
 * A connection factory the client builds itself: its class (with a public no-argument
 * constructor) and the values of its String properties.
 */
public class ConnectionFactoryMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String className;
    private final Properties properties;

    public ConnectionFactoryMetaData(String className, Properties properties) {
        this.className = className;
        // Keys name bean properties: JNDIContext.createConnectionFactory sets "serverUrl" through
        // setServerUrl(String). The values must be Strings.
        this.properties = properties;
    }

    public String getClassName() {
        return className;
    }

    public Properties getProperties() {
        return properties;
    }
}
