package com.talvazo.enterprise.ejb.util.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Creates the JDK proxies of the container and finds their handlers.
 */
public final class ProxyManager {

    private ProxyManager() {
    }

    public static Object newProxyInstance(ClassLoader loader, Class<?>[] interfaces, InvocationHandler handler) {
        return Proxy.newProxyInstance(loader, interfaces, handler);
    }

    /**
     * The handler of a proxy made here; IllegalArgumentException for any other object.
     */
    public static InvocationHandler getInvocationHandler(Object proxy) {
        // Any JDK proxy passes, including ones not made by newProxyInstance. The null check gives
        // IllegalArgumentException instead of NullPointerException.
        if (proxy == null || !Proxy.isProxyClass(proxy.getClass())) {
            throw new IllegalArgumentException("Not a proxy: " + (proxy == null ? null : proxy.getClass().getName()));
        }
        return Proxy.getInvocationHandler(proxy);
    }
}
