/*
 * Picks a naming context in three steps, and the first step that applies wins. Any provider URL
 * sends the call to the remote JNDIContext. Otherwise the app-client flag selects a
 * JavaCompContext. Failing both, LocalCtxFactory is loaded by name.
 */
package com.talvazo.jndi;

import com.talvazo.enterprise.ejb.appclient.JavaCompContext;
import com.talvazo.enterprise.ejb.client.JNDIContext;
import com.talvazo.enterprise.ejb.loader.SystemInstance;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class LegacyRemoteCtxFactory implements InitialContextFactory {

    @SuppressWarnings("unchecked")
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {

        // If the environment passed in has a provider URL then we use the remote JNDI client context
        if (environment.get(Context.PROVIDER_URL) != null){
            // Any non-null provider URL, whatever its scheme, takes this path.
            InitialContextFactory factory = new JNDIContext();
            return factory.getInitialContext(environment);
        }
        
        // parseBoolean is true only for "true" in any case, so an absent property means false.
        boolean useLocalJavaCompContext = Boolean.parseBoolean(SystemInstance.get().getProperty("com.talvazo.appclient.environment"));
    	if (useLocalJavaCompContext) {
    		return new JavaCompContext((Hashtable<Object, Object>) environment);
        }

        // Otherwise fall back to the local ctx factory
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try{
            // The class is resolved through the thread's context class loader, not this class's
            // own.
            Class<InitialContextFactory> contextClass = (Class<InitialContextFactory>) loader .loadClass("com.talvazo.jndi.LocalCtxFactory");
            InitialContextFactory factory = contextClass.newInstance();
            return factory.getInitialContext(environment);
        } catch (Exception cnfEx) {
            // Every failure, including a missing class or a null loader, surfaces as one
            // NamingException with the cause attached.
            NamingException nmEx = new NamingException("Failure to create InitialContextFactory!");
            nmEx.initCause(cnfEx);
            throw nmEx;
        }
    }
}
