/*
 * Gives one shared entry point to the container system's JNDI context through the
 * SerialContextProvider operations. The constructor takes the context from the ContainerSystem
 * component held by SystemInstance. Each operation passes its string name straight to that
 * context. list instead copies the enumerated bindings into a map keyed by binding name, and
 * reports internal IvmContext entries as plain Context.
 */
package com.talvazo.ejb.spark.naming;

import com.talvazo.enterprise.ejb.core.ivm.naming.IvmContext;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.ContainerSystem;

import java.util.HashMap;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class LocalSerialContextProvider implements SerialContextProvider {

    /**
     * Volatile, so a thread that sees a non-null value in the unlocked check also sees a fully
     * built object.
     */
    private static volatile LocalSerialContextProvider instance = null;

    private Context context;

    public static LocalSerialContextProvider getInstance() {
        if (instance != null) {
            return instance;
        }

        // The check is repeated under the lock so that threads racing past the first check create
        // only one instance.
        synchronized (LocalSerialContextProvider.class) {
            if (instance == null) {
                instance = new LocalSerialContextProvider();
            }
        }

        return instance;
    }

    public LocalSerialContextProvider() {
        // The context is taken once here and reused by every later call.
        ContainerSystem containerSystem = SystemInstance.get().getComponent(ContainerSystem.class);
        this.context = containerSystem.getJNDIContext();
    }

    @Override
    public Object lookup(String name) throws NamingException {
        return context.lookup(name);
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        context.bind(name, obj);
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        context.rebind(name, obj);
    }

    @Override
    public void unbind(String name) throws NamingException {
        context.unbind(name);
    }

    @Override
    public void rename(String oldname, String newname) throws NamingException {
        context.rename(oldname, newname);
    }

    @Override
    public HashMap<String, NameClassPair> list() throws NamingException {
        // An empty name lists the bindings at the root of the context.
        return list("");
    }

    @Override
    public HashMap<String, NameClassPair> list(String name) throws NamingException {
        HashMap<String, NameClassPair> bindings = new HashMap<String, NameClassPair>();
        NamingEnumeration<Binding> enumeration = context.listBindings(name);
        while (enumeration.hasMore()) {
            Binding binding = enumeration.next();

            String className = binding.getClassName();
            // For example, a subcontext bound as an IvmContext is reported as
            // javax.naming.Context, so callers see the standard interface rather than the
            // container's own class.
            if (IvmContext.class.getName().equals(className)) {
                className = Context.class.getName();
            }

            NameClassPair nameClassPair = new NameClassPair(binding.getName(), className);
            // If two bindings share a name, the later one replaces the earlier entry.
            bindings.put(binding.getName(), nameClassPair);
        }

        return bindings;
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        return context.createSubcontext(name);
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        context.destroySubcontext(name);
    }

}
