package com.talvazo.enterprise.ejb.spi;

import javax.naming.Context;

/**
 * Creates the root naming context of a {@link ContainerSystem}.
 */
public interface JndiFactory {

    /**
     * The root that the container system's naming is built on.
     */
    Context createRootContext();
}
