/*
 * Caches lookup results in two levels, first by ConnectionInfo target and then by name, each
 * wrapped in a JndiServiceCache. Both methods synchronize on the manager, so the plain HashMaps
 * are touched only under that lock. Nothing here replaces or removes an entry or consults the
 * timestamps in JndiServiceCache, so the first result stored for a target and name stays for the
 * manager's lifetime.
 */
package com.talvazo.ejb.spark.naming;

import com.talvazo.ejb.spark.ConnectionInfo;
import com.talvazo.enterprise.appserver.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class JndiServiceCacheManager {
    private Map<ConnectionInfo, Map<String, JndiServiceCache>> cacheByTarget;

    public JndiServiceCacheManager() {
        cacheByTarget = new HashMap<>();
    }

    public synchronized Object getJndiResultFromCache(ConnectionInfo target, String key) {
        Object reference = null;
        // Returns null for a null or unknown target, a key StringUtils.isEmpty rejects, or a name
        // not cached for that target; a target matches only by ConnectionInfo's equals and
        // hashCode.
        if (null != target && cacheByTarget.containsKey(target)) {
            Map jndiCache = cacheByTarget.get(target);
            if (!StringUtils.isEmpty(key) && jndiCache.containsKey(key)) {
                JndiServiceCache cached = (JndiServiceCache) jndiCache.get(key);
                if (null != cached) {
                    reference = cached.getValue();
                    cached = null;
                }
            }
        }
        return reference;
    }


    public synchronized void putJndiResultToCache(ConnectionInfo target, String key, Object reference) {
        // The inner map is created for any non-null target, even when the key or reference is then
        // rejected.
        if (null != target && !cacheByTarget.containsKey(target)) {
            cacheByTarget.put(target, new HashMap<String, JndiServiceCache>());
        }
        if (null != target && null != reference && !StringUtils.isEmpty(key)) {
            Map jndiCache = cacheByTarget.get(target);
            // The first stored reference wins; a later put for the same name is ignored.
            if (!jndiCache.containsKey(key)) {
                cacheByTarget.get(target).put(key, new JndiServiceCache(key, reference));
            }
        }
    }

}
