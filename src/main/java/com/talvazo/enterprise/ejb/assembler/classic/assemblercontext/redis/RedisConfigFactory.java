/*
 * Lazily creates a single RedisConfig by loading a named class through the Redis class loader from
 * the server context. Every later getConfig call gets that same instance back.
 */
package com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.redis;

import com.talvazo.enterprise.server.ContextHolder;

public class RedisConfigFactory {

    static private ClassLoader redisClassLoader = ContextHolder.serverContext.getRedisClassLoader();

    private static RedisConfig config = null;

    public static RedisConfig getConfig() {
        if(config == null){
            config = createRedisSessionConfig();
        }
        return config;
    }

    private static RedisConfig createRedisSessionConfig() {
        try {
            return (RedisConfig) Class.forName("com.talvazo.web.sm.connection.redis.RedisSessionConfig", true, redisClassLoader).newInstance();
        } catch (Exception e) {
            // The field stays null after a failure, so the next getConfig call tries again.
            throw new RuntimeException("Create redis session config failure : " + e);
        }
    }
}
