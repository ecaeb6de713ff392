/*
 * Adds the unit names read from the optional META-INF/persistence.xml to the module's persistence
 * units. Without the file they are left as they are.
 */
package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.config.ClientModule;
import com.talvazo.enterprise.ejb.config.ReadDescriptors;

import java.io.InputStream;

/**
 * Records the persistence units of META-INF/persistence.xml.
 */
public class AccPersistenceModuleFinder implements ClientModuleHandler {

    public void handler(ClientModule clientModule) throws BESException {
        InputStream in = ClientModuleHandler.openDescriptor(clientModule, "persistence.xml");
        if (in != null) {
            // The names are added with addAll to whatever earlier steps recorded.
            clientModule.getPersistenceUnits().addAll(ReadDescriptors.readPersistenceUnitNames(in));
        }
    }
}
