/*
 * Manages RedisSessionService instances keyed by session-manager id: acquiring one, creating one
 * from a RedisConfig, or releasing one.
 */
package com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.redis;

/**
 * <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
 * 请注意后面这个类因为是通过反射创建的 因此名字不能随便改变！！
 * >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
 */
public interface RedisSessionServiceManager {
    RedisSessionService acquireSessionService(String sessionManagerId);

    RedisSessionService createSessionService(String sessionManagerId, RedisConfig redisConfig);

    void releaseSessionService(String sessionManagerId);
}
