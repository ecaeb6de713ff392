package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.config.ClientModule;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * One step of the introspection of a client module: reads a descriptor or the annotations it is
 * named after into the module. A step whose input is absent does nothing.
 */
public interface ClientModuleHandler {

    /**
     * Called once per module during introspection; throws when the input is present but cannot be
     * read.
     */
    void handler(ClientModule clientModule) throws BESException;

    /** The META-INF file of that name of the module, opened, or null when it has none. */
    static InputStream openDescriptor(ClientModule clientModule, String name) throws BESException {
        URL url = clientModule.getAltDDs().get(name);
        try {
            // The caller owns the returned stream and must close it.
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            throw new BESException("Cannot read " + url, e);
        }
    }
}
