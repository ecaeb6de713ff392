/*
 * Copies the jndi-name entries of the optional Sun and GlassFish client descriptors onto the
 * matching references as mapped names. Subclasses reuse convert with their own descriptor list, as
 * AccBesConversion does.
 */
package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.config.ClientModule;
import com.talvazo.enterprise.ejb.config.ReadDescriptors;
import com.talvazo.enterprise.ejb.jee.JndiReference;

import java.io.InputStream;
import java.util.Map;

/**
 * Applies the jndi-name of each ejb-ref, resource-ref and resource-env-ref of
 * META-INF/sun-application-client.xml and META-INF/glassfish-application-client.xml as the mapped
 * name of the reference of that name.
 */
public class AccSunConversion implements ClientModuleHandler {

    public void handler(ClientModule clientModule) throws BESException {
        convert(clientModule, "sun-application-client.xml", "glassfish-application-client.xml");
    }

    protected void convert(ClientModule clientModule, String... descriptors) throws BESException {
        for (String descriptor : descriptors) {
            InputStream in = ClientModuleHandler.openDescriptor(clientModule, descriptor);
            if (in == null) {
                continue;
            }
            // The files are read in order and setMappedName overwrites unconditionally, so the
            // GlassFish file beats the Sun file and both beat annotation values. Names without a
            // matching reference are ignored.
            for (Map.Entry<String, String> jndiName : ReadDescriptors.readJndiNames(in).entrySet()) {
                JndiReference ref = clientModule.getApplicationClient().getReference(jndiName.getKey());
                if (ref != null) {
                    ref.setMappedName(jndiName.getValue());
                }
            }
        }
    }
}
