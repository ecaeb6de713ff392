/*
 * Gives the client its java: namespace as one static in-memory tree shared by every instance in
 * the JVM, while each instance keeps its own environment table. Every naming method passes its
 * name unchanged to that shared tree, so names are written in full, such as
 * "java:comp/env/jdbc/db". A bind made through one instance is seen through all the others and
 * through getCompContext. getCompContext returns the java:comp subcontext and creates it on first
 * use.
 */
package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.core.ivm.naming.IvmContext;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The client's own {@code java:} names (java:comp, java:module, java:app): one in-memory tree per
 * JVM, shared by every instance; each instance keeps its own environment. Names are taken whole,
 * e.g. "java:comp/env/jdbc/db".
 */
public class JavaCompContext implements Context {

    /**
     * Static, so every instance and getCompContext work on this same tree for as long as the class
     * stays loaded.
     */
    private static final IvmContext names = new IvmContext();

    private final Hashtable<Object, Object> environment;

    public JavaCompContext(Hashtable<Object, Object> environment) {
        // A given table is kept as it is, not copied, so later changes by the caller show up here
        // and the reverse; null gets an empty table.
        this.environment = environment == null ? new Hashtable<Object, Object>() : environment;
    }

    /**
     * The java:comp context of the client (made when missing): AppClientMain's "info/..." entries
     * and the "env/..." names.
     */
    public static synchronized Context getCompContext() throws NamingException {
        // Synchronized on the class so two first callers cannot both miss the lookup and both try
        // to create java:comp.
        try {
            return (Context) names.lookup("java:comp");
        } catch (NameNotFoundException e) {
            // Reached only while java:comp is missing; once it is created, later calls find it
            // through the lookup above.
            return names.createSubcontext("java:comp");
        }
    }

    public Object lookup(Name name) throws NamingException {
        // No prefix is stripped or added: the name goes to the shared tree exactly as given.
        return names.lookup(name);
    }

    public Object lookup(String name) throws NamingException {
        return names.lookup(name);
    }

    public void bind(Name name, Object obj) throws NamingException {
        names.bind(name, obj);
    }

    public void bind(String name, Object obj) throws NamingException {
        names.bind(name, obj);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        names.rebind(name, obj);
    }

    public void rebind(String name, Object obj) throws NamingException {
        names.rebind(name, obj);
    }

    public void unbind(Name name) throws NamingException {
        names.unbind(name);
    }

    public void unbind(String name) throws NamingException {
        names.unbind(name);
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        names.rename(oldName, newName);
    }

    public void rename(String oldName, String newName) throws NamingException {
        names.rename(oldName, newName);
    }

    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        return names.list(name);
    }

    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        return names.list(name);
    }

    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        return names.listBindings(name);
    }

    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        return names.listBindings(name);
    }

    public void destroySubcontext(Name name) throws NamingException {
        names.destroySubcontext(name);
    }

    public void destroySubcontext(String name) throws NamingException {
        names.destroySubcontext(name);
    }

    public Context createSubcontext(Name name) throws NamingException {
        return names.createSubcontext(name);
    }

    public Context createSubcontext(String name) throws NamingException {
        return names.createSubcontext(name);
    }

    public Object lookupLink(Name name) throws NamingException {
        return names.lookupLink(name);
    }

    public Object lookupLink(String name) throws NamingException {
        return names.lookupLink(name);
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return names.getNameParser(name);
    }

    public NameParser getNameParser(String name) throws NamingException {
        return names.getNameParser(name);
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        return names.composeName(name, prefix);
    }

    public String composeName(String name, String prefix) throws NamingException {
        return names.composeName(name, prefix);
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Environment changes stay with this instance; the shared tree never sees them.
        return environment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return environment.remove(propName);
    }

    public Hashtable<?, ?> getEnvironment() throws NamingException {
        return environment;
    }

    /**
     * Nothing to release: the tree is static and shared, so closing one instance must leave it
     * intact for the others.
     */
    public void close() throws NamingException {
    }

    public String getNameInNamespace() throws NamingException {
        // The empty name, since an instance stands for the root of the shared tree rather than for
        // any subcontext.
        return "";
    }
}
