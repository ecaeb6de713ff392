/*
 * Answers every request for an initial context with the JNDI context of the ContainerSystem
 * registered in SystemInstance, and ignores the environment that is passed in.
 */
package com.talvazo.enterprise.naming.java;

import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.ContainerSystem;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The server's {@code java:} context: the naming context of the ContainerSystem registered in
 * SystemInstance.
 */
public class javaURLContextFactory {

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        ContainerSystem containerSystem = SystemInstance.get().getComponent(ContainerSystem.class);
        // With no registered ContainerSystem there is no context to return, so the call fails with
        // a NamingException rather than returning null.
        if (containerSystem == null) {
            throw new NamingException("No container system is running in this JVM");
        }
        return containerSystem.getJNDIContext();
    }
}
