package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.config.ClientModule;

/**
 * Applies the jndi-name mappings of the project's own client descriptor,
 * META-INF/bes-application-client.xml (same form as sun-application-client.xml), after the others.
 */
public class AccBesConversion extends AccSunConversion {

    /**
     * Overrides the parent's handler, so only bes-application-client.xml is read here, not the sun
     * or glassfish descriptors.
     */
    public void handler(ClientModule clientModule) throws BESException {
        convert(clientModule, "bes-application-client.xml");
    }
}
