package com.talvazo.enterprise.ejb.core.stateful;

import com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.EJBSessionConfigUtils;
import com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.redis.RedisSessionServiceManagerFactory;
import com.talvazo.enterprise.ejb.util.Duration;

/**
 * The {@link Cache} of stateful beans kept in Redis: the {@link DistributionCache} of one session
 * manager (a session-manager id whose class-name is the Redis session manager). {@link #init()}
 * creates the session manager's Redis service from its manager properties, {@link #destroy()}
 * releases it. Values are read back with the application's class loader as the thread's context
 * class loader, so that its bean classes resolve.
 */
public class SessionManagerCache<K, V> implements Cache<K, V> {

    private final String sessionManagerId;

    private final DistributionCache<K, V> cache;

    private final ClassLoader classLoader;

    /**
     * @param timeOut how long an unused entry stays in Redis; null for no limit
     */
    public SessionManagerCache(String sessionManagerId, Duration timeOut, ClassLoader classLoader) {
        this.sessionManagerId = sessionManagerId;
        // Which DistributionCache constructor is used decides whether entries expire.
        this.cache = timeOut != null ? new DistributionCache<K, V>(null, timeOut) : new DistributionCache<K, V>();
        this.classLoader = classLoader;
    }

    @Override
    public CacheListener<V> getListener() {
        return cache.getListener();
    }

    @Override
    public void setListener(CacheListener<V> listener) {
        cache.setListener(listener);
    }

    /** Adds the entry checked out: it is written to Redis, and again as available by checkIn. */
    @Override
    public void add(K key, V value) {
        cache.add(sessionManagerId, key, value);
    }

    /** The value read from Redis, or null when Redis has none (removed or timed out). */
    @Override
    public V checkOut(K key, boolean lock) throws Exception {
        // Only the read switches the class loader. The finally restores the previous one even when
        // the read fails, so the thread does not keep the application's loader.
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            // The lock flag is not passed on; the call is the same whether or not a lock was asked
            // for.
            return cache.checkOut(sessionManagerId, key);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @Override
    public void checkIn(K key) {
        cache.checkIn(sessionManagerId, key);
    }

    @Override
    public V remove(K key) {
        return cache.remove(sessionManagerId, key);
    }

    /** Removes the matching entries checked out on this server; Redis keeps the others. */
    @Override
    public void removeAll(CacheFilter<V> filter) {
        cache.removeAll(filter);
    }

    /**
     * Does nothing: moduleId and filter are ignored.
     */
    @Override
    public void removeAllPassivates(String moduleId, CacheFilter<V> filter) {
    }

    @Override
    public void init() throws Exception {
        // Creates the Redis service of this session-manager id from that manager's bean, so it
        // must run before the first add or checkOut.
        RedisSessionServiceManagerFactory.getManager().createSessionService(sessionManagerId,
                EJBSessionConfigUtils.buildSessionConfig(EJBSessionConfigUtils.getSessionManagerBean(sessionManagerId)));
    }

    @Override
    public long getTimeOut() {
        return cache.getTimeOut();
    }

    @Override
    public void destroy() {
        // Only releases the service under the same id; unlike MemoryCache.destroy, no entries are
        // cleared here.
        RedisSessionServiceManagerFactory.getManager().releaseSessionService(sessionManagerId);
    }
}
