/*
 * Keeps two concurrent maps of the same BeanContext objects, one keyed by deployment id and one by
 * the context's own key, and a JNDI root that the factory creates once, in the constructor.
 * Lookups try the key map first and then the deployment-id map, so either identifier finds a bean.
 * Adding and removing always touch both maps, which keeps them paired.
 */
package com.talvazo.enterprise.ejb.core;

import com.talvazo.enterprise.ejb.BeanContext;
import com.talvazo.enterprise.ejb.spi.ContainerSystem;
import com.talvazo.enterprise.ejb.spi.JndiFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;

/**
 * Holds the deployed beans, by key and by deployment id, and the container's JNDI root.
 */
public class CoreContainerSystem implements ContainerSystem {

    private final Map<Object, BeanContext> deployments = new ConcurrentHashMap<Object, BeanContext>();

    private final Map<Object, BeanContext> byKey = new ConcurrentHashMap<Object, BeanContext>();

    private final Context jndiContext;

    public CoreContainerSystem(JndiFactory jndiFactory) {
        this.jndiContext = jndiFactory.createRootContext();
    }

    @Override
    public BeanContext getBeanContext(Object key) {
        if (key == null) {
            return null;
        }
        // A null key is answered above because ConcurrentHashMap.get throws NullPointerException
        // on a null key.
        BeanContext beanContext = byKey.get(key);
        return beanContext != null ? beanContext : deployments.get(key);
    }

    @Override
    public BeanContext[] deployments() {
        return deployments.values().toArray(new BeanContext[0]);
    }

    public void addDeployment(BeanContext beanContext) {
        deployments.put(beanContext.getDeploymentID(), beanContext);
        byKey.put(beanContext.getKey(), beanContext);
    }

    public void removeDeployment(BeanContext beanContext) {
        deployments.remove(beanContext.getDeploymentID());
        byKey.remove(beanContext.getKey());
    }

    @Override
    public Context getJNDIContext() {
        return jndiContext;
    }
}
