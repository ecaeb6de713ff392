package com.talvazo.enterprise.ejb.core.ivm;

/**
 * Marks the in-server proxies of the container's beans (their handler is a
 * {@link BaseEjbProxyHandler}).
 */
public interface IntraVmProxy {
}
