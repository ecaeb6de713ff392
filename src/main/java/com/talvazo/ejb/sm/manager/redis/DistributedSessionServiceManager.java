package com.talvazo.ejb.sm.manager.redis;

import com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.redis.RedisConfig;
import com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.redis.RedisSessionService;
import com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.redis.RedisSessionServiceManager;
import com.talvazo.enterprise.ejb.util.LogCategory;
import com.talvazo.web.sm.connection.redis.RedisSessionConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The Redis session services of the session managers, by session-manager id. Each
 * {@link #createSessionService} of an id is matched by one {@link #releaseSessionService}; the
 * service (and its connections) is closed with the last release. Created by name through the
 * server's Redis class loader.
 */
public class DistributedSessionServiceManager implements RedisSessionServiceManager {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.createChild("session").getName());

    /**
     * Holds an entry for an id exactly when users has one.
     */
    private final Map<String, DistributedSessionService> services = new HashMap<>();

    /**
     * The number of createSessionService calls per id not yet matched by a release.
     */
    private final Map<String, Integer> users = new HashMap<>();

    /**
     * @throws IllegalStateException when no service was created for the id
     */
    @Override
    public synchronized RedisSessionService acquireSessionService(String sessionManagerId) {
        // Adds no user, so this works only between a create and its last release.
        RedisSessionService service = services.get(sessionManagerId);
        if (service == null) {
            throw new IllegalStateException("No Redis session service for session manager " + sessionManagerId);
        }
        return service;
    }

    /**
     * The service of the id, made from the config on the first call.
     */
    @Override
    public synchronized RedisSessionService createSessionService(String sessionManagerId, RedisConfig redisConfig) {
        // Only the first create builds the pool; the config of later calls for the same id is not
        // used.
        DistributedSessionService service = services.get(sessionManagerId);
        if (service == null) {
            service = new DistributedSessionService((RedisSessionConfig) redisConfig);
            services.put(sessionManagerId, service);
            logger.info("EJB sessions of session manager " + sessionManagerId + " are kept in Redis at " + redisConfig);
        }
        // For example, two creates give a count of 2, and the pool is closed on the second
        // release.
        users.merge(sessionManagerId, 1, Integer::sum);
        return service;
    }

    @Override
    public synchronized void releaseSessionService(String sessionManagerId) {
        Integer count = users.get(sessionManagerId);
        // A release without a matching create is ignored.
        if (count == null) {
            return;
        }
        if (count > 1) {
            users.put(sessionManagerId, count - 1);
            return;
        }
        users.remove(sessionManagerId);
        // Removed before closing so a later create builds a new pool.
        services.remove(sessionManagerId).close();
    }
}
