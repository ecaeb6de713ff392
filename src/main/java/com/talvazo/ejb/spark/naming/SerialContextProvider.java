/*
 * Declares the JNDI naming operations a provider offers, addressed by string name. They cover
 * lookup, bind, rebind, unbind, rename, listing, and creating or removing subcontexts, and each
 * can throw NamingException.
 */
package com.talvazo.ejb.spark.naming;

import java.util.HashMap;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingException;

/**
 * 提供JNDI的接口
 */
public interface SerialContextProvider {
    public Object lookup(String name) throws NamingException;

    public void bind(String name, Object obj) throws NamingException;

    public void rebind(String name, Object obj) throws NamingException;

    public void unbind(String name) throws NamingException;

    public void rename(String oldname, String newname) throws NamingException;

    /**
     * Returns a map keyed by binding name, with the name and class of each entry.
     */
    public HashMap<String, NameClassPair> list() throws NamingException;

    public HashMap<String, NameClassPair> list(String name) throws NamingException;

    public Context createSubcontext(String name) throws NamingException;

    public void destroySubcontext(String name) throws NamingException;
}
