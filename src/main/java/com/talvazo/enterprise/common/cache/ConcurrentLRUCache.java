package com.talvazo.enterprise.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe cache that drops the least recently used entry once it holds maxSize entries.
 */
public class ConcurrentLRUCache<K, V> implements Cache<K, V> {

    private final Map<K, V> map;

    public ConcurrentLRUCache(final int maxSize) {
        // access order: get() moves an entry to the young end
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each put: with maxSize 2, adding a third key drops the least
                // recently used one. With maxSize 0 the new entry itself is dropped.
                return size() > maxSize;
            }
        };
    }

    @Override
    public synchronized V get(K key) {
        return map.get(key);
    }

    @Override
    public synchronized void add(K key, V value) {
        map.put(key, value);
    }
}
