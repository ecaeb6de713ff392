/*
 * Resolves a naming context by trying the Spark transports first, then the app-client
 * JavaCompContext, and last LocalCtxFactory. CtxFactory sends every call here.
 */
package com.talvazo.jndi;

import com.talvazo.enterprise.ejb.appclient.JavaCompContext;
import com.talvazo.enterprise.ejb.loader.SystemInstance;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class RemoteCtxFactory implements InitialContextFactory
{
	@SuppressWarnings("unchecked")
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		if(environment != null) {
			InitialContextFactory factory = new SparkCtxFactory();
			Context ctx = factory.getInitialContext(environment);
			// A null result from SparkCtxFactory means no Spark endpoint matched. Control falls
			// through rather than returning.
			if(ctx != null) {
				return ctx;
			}
		}
		
        // The flag is read from SystemInstance properties and is false unless it is exactly
        // "true", ignoring case.
        boolean useLocalJavaCompContext = Boolean.parseBoolean(SystemInstance.get().getProperty("com.talvazo.appclient.environment"));
        if (useLocalJavaCompContext) {
            return new JavaCompContext((Hashtable<Object, Object>) environment);
        }
		
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try{
            // LocalCtxFactory is loaded by name through the context class loader and created with
            // newInstance.
            Class<InitialContextFactory> contextClass = (Class<InitialContextFactory>) loader .loadClass("com.talvazo.jndi.LocalCtxFactory");
            InitialContextFactory factory = contextClass.newInstance();
            return factory.getInitialContext(environment);
            
        } catch (Exception cnfEx) {
            // The original exception is kept as the cause for diagnosis.
            NamingException nmEx = new NamingException("Failure to create InitialContextFactory!");
            nmEx.initCause(cnfEx);
            throw nmEx;
        }
	}
}
