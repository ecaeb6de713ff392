package com.talvazo.enterprise.ejb.server.ejbd;

import com.talvazo.enterprise.ejb.InterfaceType;

/**
 * Turns server-side proxy descriptions into what remote clients are sent.
 */
public final class ClientObjectFactory {

    private ClientObjectFactory() {
    }

    /**
     * The view type as clients get it: its name ("EJB_HOME", "EJB_OBJECT", "BUSINESS_REMOTE",
     * "BUSINESS_REMOTE_HOME", ...), a plain value that needs no server class to read.
     */
    public static String convert(InterfaceType type) {
        // Null passes through as null. Renaming an InterfaceType constant changes the text clients
        // receive.
        return type == null ? null : type.name();
    }
}
