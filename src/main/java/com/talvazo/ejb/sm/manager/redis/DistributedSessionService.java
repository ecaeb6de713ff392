package com.talvazo.ejb.sm.manager.redis;

import com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.redis.RedisSessionService;
import com.talvazo.web.sm.connection.redis.RedisSessionConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * The sessions of one session manager in its Redis server, each under its id (raw bytes) with an
 * optional time to live; a time to live of 0 or less keeps it until it is deleted.
 */
public class DistributedSessionService implements RedisSessionService {

    private final JedisPool pool;

    public DistributedSessionService(RedisSessionConfig config) {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(config.getMaxTotal());
        poolConfig.setMaxIdle(config.getMaxIdle());
        this.pool = new JedisPool(poolConfig, config.getHost(), config.getPort(), config.getTimeout(),
                config.getPassword(), config.getDatabase());
    }

    @Override
    public byte[] loadSession(byte[] sessionId) {
        // The connection goes back to the pool when the block ends. A missing id gives null.
        try (Jedis jedis = pool.getResource()) {
            return jedis.get(sessionId);
        }
    }

    @Override
    public void saveSession(byte[] sessionId, int timeToLiveInSeconds, byte[] session) {
        try (Jedis jedis = pool.getResource()) {
            // Redis SETEX takes only a positive time to live, so 0 or less is stored with plain
            // SET and never expires.
            if (timeToLiveInSeconds > 0) {
                jedis.setex(sessionId, timeToLiveInSeconds, session);
            } else {
                jedis.set(sessionId, session);
            }
        }
    }

    @Override
    public void updateSession(byte[] sessionId, int timeToLiveInSeconds, byte[] session) {
        // Same as a save: the value is overwritten and the time to live starts again. A time to
        // live of 0 or less also drops any earlier expiry, since Redis SET clears it.
        saveSession(sessionId, timeToLiveInSeconds, session);
    }

    @Override
    public void deleteSession(byte[] sessionId) {
        try (Jedis jedis = pool.getResource()) {
            jedis.del(sessionId);
        }
    }

    /**
     * Called by the manager only when the last user releases the service.
     */
    void close() {
        pool.close();
    }
}
