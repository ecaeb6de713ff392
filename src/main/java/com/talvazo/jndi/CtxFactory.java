/*
 * Passes each call to a new RemoteCtxFactory with the same environment, so its whole selection
 * order and null handling apply unchanged.
 */
package com.talvazo.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class CtxFactory implements InitialContextFactory
{	
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        InitialContextFactory factory = new RemoteCtxFactory();
        return factory.getInitialContext(environment);
    }
}
