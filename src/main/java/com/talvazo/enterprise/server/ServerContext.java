package com.talvazo.enterprise.server;

import com.talvazo.enterprise.appserver.serverbeans.Server;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The running server: its configuration root bean and its class loaders.
 */
public class ServerContext {

    private final Server configBean;
    private final ClassLoader commonClassLoader;
    /**
     * Created once here, so getRedisClassLoader always returns the same loader; its parent is the
     * common loader, so every name it resolves is found through commonClassLoader.
     */
    private final ClassLoader redisClassLoader;

    /**
     * @param configBean the "server" root bean of the configuration
     * @param commonClassLoader the loader of the server's own classes
     */
    public ServerContext(Server configBean, ClassLoader commonClassLoader) {
        this.configBean = configBean;
        this.commonClassLoader = commonClassLoader;
        // The Redis session classes are loaded by name through this loader; it holds no classes
        // of its own, so the session interfaces it hands out are the server's own Class objects.
        this.redisClassLoader = new URLClassLoader("redis", new URL[0], commonClassLoader);
    }

    public Server getConfigBean() {
        return configBean;
    }

    public ClassLoader getCommonClassLoader() {
        return commonClassLoader;
    }

    public ClassLoader getRedisClassLoader() {
        return redisClassLoader;
    }
}
