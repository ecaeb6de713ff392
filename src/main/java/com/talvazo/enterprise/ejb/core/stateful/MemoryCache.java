package com.talvazo.enterprise.ejb.core.stateful;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The in-memory store of stateful bean instances: a checked-out entry is locked for its thread
 * until checkIn or remove, so one session serves one call at a time. Entries do not time out and
 * are never passivated, so the listener is not called. Applications whose sessions are kept in
 * Redis use a {@link SessionManagerCache} instead.
 */
public class MemoryCache<K, V> implements Cache<K, V> {

    private CacheListener<V> listener;

    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<K, Entry<V>>();

    @Override
    public void add(K key, V value) {
        // Replaces any entry under the key. A thread still waiting on the old entry's lock then
        // gets null from checkOut, because the map no longer holds that entry.
        entries.put(key, new Entry<V>(value));
    }

    /**
     * The value, or null when the key is unknown; with lock, waits until no other thread has it
     * checked out.
     */
    @Override
    public V checkOut(K key, boolean lock) throws Exception {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (lock) {
            // The lock is reentrant, so a second locked checkOut by the holder adds a hold. An
            // interrupted waiter throws instead of blocking on.
            entry.lock.lockInterruptibly();
            // Checks by identity, not by key, so a removed or replaced entry is never handed out.
            if (entries.get(key) != entry) {
                // removed while this thread waited
                entry.lock.unlock();
                return null;
            }
        }
        return entry.value;
    }

    @Override
    public void checkIn(K key) {
        Entry<V> entry = entries.get(key);
        // A checkIn by a thread that does not hold the lock does nothing, rather than throwing
        // IllegalMonitorStateException.
        if (entry != null && entry.lock.isHeldByCurrentThread()) {
            entry.lock.unlock();
        }
    }

    @Override
    public V remove(K key) {
        Entry<V> entry = entries.remove(key);
        if (entry == null) {
            return null;
        }
        // Only the holder's lock is released. An entry removed by another thread stays locked by
        // its holder.
        if (entry.lock.isHeldByCurrentThread()) {
            entry.lock.unlock();
        }
        return entry.value;
    }

    @Override
    public void removeAll(CacheFilter<V> filter) {
        // Locks are not consulted, so checked-out entries are removed too.
        entries.values().removeIf(entry -> filter.matches(entry.value));
    }

    /** Nothing is passivated in memory. */
    @Override
    public void removeAllPassivates(String moduleId, CacheFilter<V> filter) {
    }

    @Override
    public synchronized CacheListener<V> getListener() {
        return listener;
    }

    @Override
    public synchronized void setListener(CacheListener<V> listener) {
        this.listener = listener;
    }

    @Override
    public void init() {
    }

    /** -1: entries do not time out. */
    @Override
    public long getTimeOut() {
        return -1;
    }

    @Override
    public void destroy() {
        entries.clear();
    }

    private static final class Entry<V> {

        final V value;

        final ReentrantLock lock = new ReentrantLock();

        Entry(V value) {
            this.value = value;
        }
    }
}
