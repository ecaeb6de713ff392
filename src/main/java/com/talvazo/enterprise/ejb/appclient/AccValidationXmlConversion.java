/*
 * Merges the settings read from the optional META-INF/validation.xml into the module's validation
 * config with putAll. Without the file the config is left as it is.
 */
package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.config.ClientModule;
import com.talvazo.enterprise.ejb.config.ReadDescriptors;

import java.io.InputStream;

/**
 * Reads META-INF/validation.xml into the bean validation settings of the module.
 */
public class AccValidationXmlConversion implements ClientModuleHandler {

    public void handler(ClientModule clientModule) throws BESException {
        InputStream in = ClientModuleHandler.openDescriptor(clientModule, "validation.xml");
        if (in != null) {
            clientModule.getValidationConfig().putAll(ReadDescriptors.readValidationConfig(in));
        }
    }
}
