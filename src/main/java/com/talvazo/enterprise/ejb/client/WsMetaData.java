package com.talvazo.enterprise.ejb.client;

import java.io.Serializable;

/**
 * A web service reference the client builds itself: the generated service class and, when
 * known, the WSDL location and the service's qualified name.
 */
public class WsMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String serviceClass;
    private final String wsdlUrl;
    private final String serviceNamespace;
    private final String serviceName;

    /**
     * Only serviceClass is expected to be set. The other three may be null when unknown. The class
     * is held by name, so writing this object out never needs the class loaded.
     */
    public WsMetaData(String serviceClass, String wsdlUrl, String serviceNamespace, String serviceName) {
        this.serviceClass = serviceClass;
        this.wsdlUrl = wsdlUrl;
        this.serviceNamespace = serviceNamespace;
        this.serviceName = serviceName;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public String getWsdlUrl() {
        return wsdlUrl;
    }

    public String getServiceNamespace() {
        return serviceNamespace;
    }

    public String getServiceName() {
        return serviceName;
    }
}
