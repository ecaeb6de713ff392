/*
 * Lazily loads one RedisSessionServiceManager implementation by class name through the Redis class
 * loader from the server context, and caches it in a static field. getService goes through
 * getManager, so the first service lookup also triggers that creation.
 */
package com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.redis;

import com.talvazo.enterprise.server.ContextHolder;

public class RedisSessionServiceManagerFactory {

    private static ClassLoader redisClassLoader = ContextHolder.serverContext.getRedisClassLoader();

    private static RedisSessionServiceManager manager = null;

    public static RedisSessionServiceManager getManager() {
        if(manager == null) {
            manager = createDistributedSessionServiceManager();
        }
        return manager;
    }

    public static RedisSessionService getService(String sessionManagerId) {
        return getManager().acquireSessionService(sessionManagerId);
    }

    private static RedisSessionServiceManager createDistributedSessionServiceManager() {
        try {
            return (RedisSessionServiceManager) Class.forName("com.talvazo.ejb.sm.manager.redis.DistributedSessionServiceManager", true, redisClassLoader).newInstance();
        } catch (Exception e) {
            // Failures become an unchecked exception that includes the cause's text. The manager
            // field stays null, so a later call tries again.
            throw new RuntimeException("Create distributed session service manager failure: " + e);
        }
    }
}
