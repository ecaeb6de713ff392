package com.talvazo.enterprise.server;

/**
 * Holds the running server's context for code that is not handed one, such as the Redis session
 * factories. Set by the server's main before the web container is created.
 */
public class ContextHolder {
    /**
     * Null until PEMain.start assigns it.
     */
    public static ServerContext serverContext;
}
