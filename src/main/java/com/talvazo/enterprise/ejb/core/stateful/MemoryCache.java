package com.talvazo.enterprise.ejb.core.stateful;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

/**
 * The in-memory store of stateful bean instances, in the shape of {@link Cache} (add, checkOut,
 * checkIn, remove, removeAll): a checked-out entry is locked for its thread until checkIn or
 * remove, so one session serves one call at a time. It does not declare {@code implements Cache}
 * yet because Cache needs util.Duration, which the Redis session store brings; with it, this
 * class implements Cache and the stateful container can take a DistributionCache in its place.
 */
public class MemoryCache<K, V> {

    private final Map<K, Entry<V>> entries = new ConcurrentHashMap<K, Entry<V>>();

    public void add(K key, V value) {
        entries.put(key, new Entry<V>(value));
    }

    /**
     * The value, or null when the key is unknown; with lock, waits until no other thread has it
     * checked out.
     */
    public V checkOut(K key, boolean lock) throws Exception {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (lock) {
            entry.lock.lockInterruptibly();
            if (entries.get(key) != entry) {
                // removed while this thread waited
                entry.lock.unlock();
                return null;
            }
        }
        return entry.value;
    }

    public void checkIn(K key) {
        Entry<V> entry = entries.get(key);
        if (entry != null && entry.lock.isHeldByCurrentThread()) {
            entry.lock.unlock();
        }
    }

    public V remove(K key) {
        Entry<V> entry = entries.remove(key);
        if (entry == null) {
            return null;
        }
        if (entry.lock.isHeldByCurrentThread()) {
            entry.lock.unlock();
        }
        return entry.value;
    }

    /**
     * Removes and returns the values the filter matches.
     */
    public List<V> removeAll(Predicate<V> filter) {
        List<V> removed = new ArrayList<V>();
        for (Iterator<Entry<V>> it = entries.values().iterator(); it.hasNext();) {
            Entry<V> entry = it.next();
            if (filter.test(entry.value)) {
                it.remove();
                removed.add(entry.value);
            }
        }
        return removed;
    }

    public int size() {
        return entries.size();
    }

    private static final class Entry<V> {

        final V value;

        final ReentrantLock lock = new ReentrantLock();

        Entry(V value) {
            this.value = value;
        }
    }
}
