/*
 * Contract for a keyed cache whose values callers check out, optionally locked, and check back in,
 * with a listener for load, store and time-out events. The nested TimeOut lets a value supply its
 * own time-out, and CacheFilter selects entries for bulk removal, either by value or by deployment
 * id.
 */
package com.talvazo.enterprise.ejb.core.stateful;

import com.talvazo.enterprise.ejb.util.Duration;

/**
 * Cache 接口定义了 Bean 事件监听器、Bean缓存操作、Bean超时时间
 *
 * 实现了TimeOut的缓存实体说明可设置Bean的超时时间
 */
public interface Cache<K, V> {

    CacheListener<V> getListener();

    void setListener(CacheListener<V> listener);

    void add(K key, V obj);

    V checkOut(K key, boolean lock) throws Exception;

    void checkIn(K key);

    V remove(K key);

    void removeAll(CacheFilter<V> filter);

    void removeAllPassivates(String moduleId, CacheFilter<V> filter);

    void init() throws Exception;

    long getTimeOut();

    void destroy();

    interface TimeOut {

        Duration getTimeOut();
    }

    interface CacheFilter<V> {

        boolean matches(V value);

        boolean idMatches(String deploymentId);
    }

    interface CacheListener<V> {

        void afterLoad(V obj) throws Exception;

        void beforeStore(V obj) throws Exception;
        public void timedOut(V object);
    }

}
