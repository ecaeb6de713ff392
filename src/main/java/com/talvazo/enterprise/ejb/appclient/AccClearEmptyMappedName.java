/*
 * Turns blank mapped names of the client's references into null, so later steps see such a
 * reference as having none.
 */
package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.BESException;
import com.talvazo.enterprise.ejb.config.ClientModule;
import com.talvazo.enterprise.ejb.jee.JndiReference;

/**
 * An empty (or blank) mapped name of a reference means none.
 */
public class AccClearEmptyMappedName implements ClientModuleHandler {

    public void handler(ClientModule clientModule) throws BESException {
        for (JndiReference ref : clientModule.getApplicationClient().getReferences()) {
            // A value of "  " becomes null, while a non-blank name is left as it is, spaces
            // included.
            if (ref.getMappedName() != null && ref.getMappedName().trim().isEmpty()) {
                ref.setMappedName(null);
            }
        }
    }
}
