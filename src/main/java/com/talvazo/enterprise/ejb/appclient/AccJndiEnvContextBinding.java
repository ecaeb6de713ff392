package com.talvazo.enterprise.ejb.appclient;

import com.talvazo.enterprise.ejb.assembler.classic.ClientInfo;
import com.talvazo.enterprise.ejb.assembler.classic.ReloadableEntityManagerFactory;
import com.talvazo.enterprise.ejb.core.ivm.naming.IvmContext;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.ContainerSystem;

import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Binds a client's names into its java: context: info/path, info/mainClass,
 * info/callbackHandler (when there is one) and info/injections under java:comp, the env-entries,
 * the EJB and resource references (looked up now on the server through the InitialContext
 * component) and the persistence-unit references (resolved on lookup) under java:comp/env, or
 * where a name starting with "java:" says.
 */
public class AccJndiEnvContextBinding {

    /**
     * Uses rebind throughout, so binding a name again replaces it instead of failing.
     */
    public void deploy(ClientInfo info) throws NamingException {
        Context comp = JavaCompContext.getCompContext();
        comp.rebind("info/path", info.path);
        if (info.mainClass != null) {
            comp.rebind("info/mainClass", info.mainClass);
        }
        if (info.callbackHandler != null) {
            comp.rebind("info/callbackHandler", info.callbackHandler);
        }
        comp.rebind("info/injections", info.injections);
        for (Map.Entry<String, Object> entry : info.envEntries.entrySet()) {
            bind(comp, entry.getKey(), entry.getValue());
        }
        // Remote references are looked up now: a name missing on the server fails the whole
        // deploy, leaving later names unbound.
        if (!info.remoteRefs.isEmpty()) {
            Context server = SystemInstance.get().getComponent(InitialContext.class);
            for (Map.Entry<String, String> ref : info.remoteRefs.entrySet()) {
                bind(comp, ref.getKey(), server.lookup(ref.getValue()));
            }
        }
        for (Map.Entry<String, String> ref : info.persistenceUnitRefs.entrySet()) {
            // Resolved on lookup, so the unit need not be bound yet when the client is deployed.
            bind(comp, ref.getKey(), new PersistenceUnitResolver(ref.getValue()));
        }
    }

    private static void bind(Context comp, String name, Object value) throws NamingException {
        // "java:global/ds" is bound as written; "calc" goes to java:comp/env/calc.
        if (name.startsWith("java:")) {
            new JavaCompContext(null).rebind(name, value);
        } else {
            comp.rebind("env/" + name, value);
        }
    }

    /** The EntityManagerFactory of the unit the client container bound. */
    private static class PersistenceUnitResolver implements IvmContext.Resolver {

        private final String unitId;

        PersistenceUnitResolver(String unitId) {
            this.unitId = unitId;
        }

        public Object getObject() throws NamingException {
            Context containerContext = SystemInstance.get().getComponent(ContainerSystem.class).getJNDIContext();
            // A failed lookup throws its own NamingException; a factory of another class ends in
            // the ClassCastException wrapped below.
            Object factory = containerContext.lookup("__SYSTEM/PersistenceUnit/" + unitId);
            try {
                return ((ReloadableEntityManagerFactory) factory).getDelegate();
            } catch (Exception e) {
                NamingException nmEx = new NamingException("Cannot create the EntityManagerFactory of " + unitId);
                nmEx.initCause(e);
                throw nmEx;
            }
        }

        public String getClassName() {
            // A class name, not a class, since the JPA API need not be on this project's
            // classpath.
            return "javax.persistence.EntityManagerFactory";
        }
    }
}
