/*
 * Reads the optional META-INF/env-entries.properties and writes each value into the client's
 * references. Names the module lacks become new String env-entries; an absent file leaves the
 * module unchanged.
 */
package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.config.ClientModule;
import com.talvazo.enterprise.ejb.jee.JndiReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Each line name=value of META-INF/env-entries.properties gives the value of that env-entry, added
 * as a String entry when the module has none of that name.
 */
public class AccEnvEntriesPropertiesDeployer implements ClientModuleHandler {

    public void handler(ClientModule clientModule) throws BESException {
        Properties properties = new Properties();
        // openDescriptor gives null for a missing file. try-with-resources skips closing a null
        // resource, so returning from inside the block needs no extra check.
        try (InputStream in = ClientModuleHandler.openDescriptor(clientModule, "env-entries.properties")) {
            if (in == null) {
                return;
            }
            properties.load(in);
        } catch (IOException e) {
            throw new BESException("Cannot read env-entries.properties", e);
        }
        for (String name : properties.stringPropertyNames()) {
            JndiReference ref = clientModule.getApplicationClient().getReference(name);
            if (ref == null) {
                ref = new JndiReference(JndiReference.Kind.ENV_ENTRY, name);
                ref.setType(String.class.getName());
                clientModule.getApplicationClient().getReferences().add(ref);
            }
            // An existing reference has its value replaced too, whatever its type. For example,
            // "greeting=hello" sets greeting's value to "hello".
            ref.setValue(properties.getProperty(name));
        }
    }
}
