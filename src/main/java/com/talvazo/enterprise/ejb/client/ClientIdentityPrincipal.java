package com.talvazo.enterprise.ejb.client;

import java.io.Serializable;
import java.security.Principal;

/**
 * The user a client logged in as, with the identity (token) the server gave it.
 */
public class ClientIdentityPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    /**
     * Opaque here and sent back as given. Equality stays the Object default, by instance.
     */
    private final Object identity;

    public ClientIdentityPrincipal(String name, Object identity) {
        this.name = name;
        this.identity = identity;
    }

    public String getName() {
        return name;
    }

    public Object getIdentity() {
        return identity;
    }

    public String toString() {
        // The identity is left out of the text.
        return "ClientIdentityPrincipal[" + name + "]";
    }
}
