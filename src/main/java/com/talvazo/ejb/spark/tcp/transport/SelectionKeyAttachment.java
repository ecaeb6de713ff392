package com.talvazo.ejb.spark.tcp.transport;

/**
 * The attachment associated with a given SelectionKey.
 * 
 */
public class SelectionKeyAttachment {

    /**
     * Last access on the socket channel;
     */
    private long lastAccess;

    /**
     * If true, a channel is being processed by one of the worker thread from pool.
     */
    private boolean channelProcessing = false;

    /**
     * Records wall-clock millis. The idle scan compares this against System.currentTimeMillis().
     */
    public void access() {
        lastAccess = System.currentTimeMillis();
    }

    /**
     * When true, a channel is being processed by one of the worker thread from pool.
     */
    public boolean isChannelProcessing() {
        return channelProcessing;
    }

    /**
     * True while a worker owns the channel, and the idle scan skips such keys. resetEndpoint sets
     * it back to false when the key is re-armed.
     */
    public void setChannelProcessing(boolean channelProcessing) {
        this.channelProcessing = channelProcessing;
    }

    public long getLastAccess() {
        return lastAccess;
    }

}
