package com.talvazo.enterprise.naming.java;

import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.ContainerSystem;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * The server's {@code java:} context: the naming context of the ContainerSystem registered in
 * SystemInstance. Also the URL context factory of the {@code java} scheme (package prefix
 * {@code com.talvazo.enterprise.naming}).
 */
public class javaURLContextFactory implements ObjectFactory {

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        ContainerSystem containerSystem = SystemInstance.get().getComponent(ContainerSystem.class);
        if (containerSystem == null) {
            throw new NamingException("No container system is running in this JVM");
        }
        return containerSystem.getJNDIContext();
    }

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
            throws Exception {
        Context context = getInitialContext(environment);
        if (obj instanceof String) {
            return context.lookup((String) obj);
        }
        if (obj instanceof String[] && ((String[]) obj).length > 0) {
            return context.lookup(((String[]) obj)[0]);
        }
        return context;
    }
}
