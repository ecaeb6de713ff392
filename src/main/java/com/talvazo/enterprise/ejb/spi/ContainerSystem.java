package com.talvazo.enterprise.ejb.spi;

import com.talvazo.enterprise.ejb.BeanContext;

import javax.naming.Context;

/**
 * The deployed beans and the container's naming context.
 */
public interface ContainerSystem {

    /**
     * The bean deployed under this key: a DeploymentContext.DeploymentContextKey or the
     * deployment id; null when none is.
     */
    BeanContext getBeanContext(Object key);

    /**
     * Every bean deployed in this container system.
     */
    BeanContext[] deployments();

    /**
     * This is the context javaURLContextFactory returns for java: names.
     */
    Context getJNDIContext();
}
