/*
 * Adds three env-entries to each client module, built from its id, unless the descriptor or an
 * earlier step already defines them. The module name serves as both the module name and the
 * application name.
 */
package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.config.ClientModule;
import com.talvazo.enterprise.ejb.jee.ApplicationClient;
import com.talvazo.enterprise.ejb.jee.JndiReference;

/**
 * Adds the entries every client component has: java:comp/InAppClientContainer (true),
 * java:module/ModuleName and java:app/AppName (the jar name without ".jar"; a standalone client
 * is its own application).
 */
public class AccBuiltInEnvironmentEntries implements ClientModuleHandler {

    public void handler(ClientModule clientModule) throws BESException {
        // Only a trailing ".jar" is cut. For example, "calc-client.jar" gives "calc-client", and
        // an id without that ending is used whole.
        String moduleName = clientModule.getModuleId().replaceAll("\\.jar$", "");
        ApplicationClient client = clientModule.getApplicationClient();
        add(client, "java:comp/InAppClientContainer", Boolean.class.getName(), "true");
        add(client, "java:module/ModuleName", String.class.getName(), moduleName);
        add(client, "java:app/AppName", String.class.getName(), moduleName);
    }

    private static void add(ApplicationClient client, String name, String type, String value) {
        // An existing reference of the same name wins, whatever its kind, so nothing already there
        // is overwritten.
        if (client.getReference(name) == null) {
            JndiReference ref = new JndiReference(JndiReference.Kind.ENV_ENTRY, name);
            ref.setType(type);
            ref.setValue(value);
            client.getReferences().add(ref);
        }
    }
}
