package com.talvazo.web.sm.connection.redis;

import com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.redis.RedisConfig;

/**
 * Where and how to reach the Redis server of a session manager, set from its
 * {@code <manager-properties>} by name: host, port, password, database, timeout (connect and read
 * time-out in milliseconds), max-total and max-idle (connection pool sizes). Created by name
 * through the server's Redis class loader.
 */
public class RedisSessionConfig implements RedisConfig {

    /**
     * These defaults apply to any property the manager does not set; database defaults to 0.
     */
    private String host = "localhost";

    private int port = 6379;

    private String password;

    private int database;

    /**
     * In milliseconds: 2000 is 2 seconds for both connect and read.
     */
    private int timeout = 2000;

    /**
     * At most 8 pooled connections, of which up to 8 may be idle.
     */
    private int maxTotal = 8;

    private int maxIdle = 8;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPassword() {
        return password;
    }

    /** An empty password is none. */
    public void setPassword(String password) {
        // Stored as null, so getPassword never returns an empty string.
        this.password = password == null || password.isEmpty() ? null : password;
    }

    public int getDatabase() {
        return database;
    }

    public void setDatabase(int database) {
        this.database = database;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    @Override
    public String toString() {
        // Gives, for example, "localhost:6379/0"; the password is not part of the text.
        return host + ":" + port + "/" + database;
    }
}
