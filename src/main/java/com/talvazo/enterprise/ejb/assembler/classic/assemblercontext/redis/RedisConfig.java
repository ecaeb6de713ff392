/*
 * Marker type for the Redis session settings that are filled in reflectively.
 */
package com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.redis;

public interface RedisConfig {

}
