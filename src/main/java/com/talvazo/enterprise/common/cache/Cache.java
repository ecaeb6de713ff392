package com.talvazo.enterprise.common.cache;

/**
 * A bounded key/value cache. Implementations are thread-safe.
 */
public interface Cache<K, V> {

    /**
     * @return the value stored under key, or null
     */
    V get(K key);

    /**
     * May drop other entries to stay bounded, so a later get can return null.
     */
    void add(K key, V value);
}
