/*
 * Adds every permission read from the optional META-INF/permissions.xml to the module's
 * permissions, passing the module's loader to the reader. Without the file nothing changes.
 */
package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.config.ClientModule;
import com.talvazo.enterprise.ejb.config.ReadDescriptors;

import java.io.InputStream;
import java.security.Permission;
import java.util.Enumeration;

/**
 * Reads META-INF/permissions.xml into the permissions of the module.
 */
public class AccPermissionsXmlConversion implements ClientModuleHandler {

    public void handler(ClientModule clientModule) throws BESException {
        InputStream in = ClientModuleHandler.openDescriptor(clientModule, "permissions.xml");
        if (in == null) {
            return;
        }
        // The parsed result is walked through elements(), and each permission is added one at a
        // time to the module's own collection.
        Enumeration<Permission> permissions = ReadDescriptors.readPermissions(in, clientModule.getClassLoader()).elements();
        while (permissions.hasMoreElements()) {
            clientModule.getPermissions().add(permissions.nextElement());
        }
    }
}
