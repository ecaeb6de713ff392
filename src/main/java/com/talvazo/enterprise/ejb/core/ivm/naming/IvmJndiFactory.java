/*
 * Supplies a new, empty IvmContext, named "" in the namespace, as the root naming context.
 */
package com.talvazo.enterprise.ejb.core.ivm.naming;

import com.talvazo.enterprise.ejb.spi.JndiFactory;

import javax.naming.Context;

public class IvmJndiFactory implements JndiFactory {

    public IvmJndiFactory() {
    }

    @Override
    public Context createRootContext() {
        return new IvmContext();
    }
}
