package com.talvazo.enterprise.ejb.client;

/**
 * The interface a client expects from the EJB call the current thread is making, e.g. the
 * component interface a home's create() is to return; set around that call.
 */
public final class EJBProxyContext {

    private static final ThreadLocal<Class<?>> expected = new ThreadLocal<Class<?>>();

    private EJBProxyContext() {
    }

    /**
     * This is not a stack: a nested call overwrites the outer value, and postInvoke then clears
     * it.
     */
    public static void preInvoke(Class<?> expectedInterface) {
        expected.set(expectedInterface);
    }

    /**
     * Call this in a finally block, or a pooled thread keeps the interface for its next call.
     */
    public static void postInvoke() {
        expected.remove();
    }

    /** The interface set by preInvoke on this thread, or null. */
    public static Class<?> getExpectedInterface() {
        return expected.get();
    }
}
