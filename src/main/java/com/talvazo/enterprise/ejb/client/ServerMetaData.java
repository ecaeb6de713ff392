package com.talvazo.enterprise.ejb.client;

import java.io.Serializable;
import java.net.URI;

/**
 * The location of the server a client logs in to.
 */
public class ServerMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final URI location;

    public ServerMetaData(URI location) {
        this.location = location;
    }

    public String toString() {
        // String.valueOf prints "null" for a null location instead of throwing.
        return String.valueOf(location);
    }
}
