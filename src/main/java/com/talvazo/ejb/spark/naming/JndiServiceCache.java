/*
 * Mutable holder pairing a lookup name with its cached result, plus last-use time and timeout
 * fields that only their setters change.
 */
package com.talvazo.ejb.spark.naming;

public class JndiServiceCache {

    private String key;
    private Object value;
    private long lastTimeUsed;
    private long timeout;


    public JndiServiceCache() {
    }

    /**
     * Used by JndiServiceCacheManager; lastTimeUsed and timeout stay 0 unless set later.
     */
    public JndiServiceCache(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    public void setLastTimeUsed(long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

}
