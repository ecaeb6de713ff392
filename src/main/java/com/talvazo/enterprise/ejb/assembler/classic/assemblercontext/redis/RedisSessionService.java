/*
 * Reads, saves, updates and deletes serialized session bytes keyed by session-id bytes, with
 * time-to-live in seconds.
 */
package com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.redis;

public interface RedisSessionService {
    byte[] loadSession(byte[] sessionId);

    void saveSession(byte[] sessionId, int timeToLiveInSeconds, byte[] session);

    void updateSession(byte[] sessionId, int timeToLiveInSeconds, byte[] session);

    void deleteSession(byte[] sessionId);
}
