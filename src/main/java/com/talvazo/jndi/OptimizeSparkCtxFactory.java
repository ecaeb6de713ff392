/*
 * Chooses a naming context by trying SparkCtxFactory first, then the app-client JavaCompContext,
 * then LocalCtxFactory loaded by name. Each step runs only when the one before it yields nothing.
 */
package com.talvazo.jndi;

import com.talvazo.enterprise.ejb.appclient.JavaCompContext;
import com.talvazo.enterprise.ejb.loader.SystemInstance;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class OptimizeSparkCtxFactory implements InitialContextFactory {
	@SuppressWarnings("unchecked")
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		if(environment != null) {
			InitialContextFactory factory = new SparkCtxFactory();
			Context ctx = factory.getInitialContext(environment);
			// SparkCtxFactory returns null when no Spark endpoint or matching provider URL is
			// found; that null means go on to the next step.
			if(ctx != null) {
				return ctx;
			}
		}
		
        // A null environment skips the Spark step and still reaches this check.
        boolean useLocalJavaCompContext = Boolean.parseBoolean(SystemInstance.get().getProperty("com.talvazo.appclient.environment"));
        if (useLocalJavaCompContext) {
            return new JavaCompContext((Hashtable<Object, Object>) environment);
        }
		
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try{
            // The class is loaded by name through the context class loader, so a missing class
            // fails only here.
            Class<InitialContextFactory> contextClass = (Class<InitialContextFactory>) loader .loadClass("com.talvazo.jndi.LocalCtxFactory");
            InitialContextFactory factory = contextClass.newInstance();
            return factory.getInitialContext(environment);
            
        } catch (Exception cnfEx) {
            // Any load, instantiation or lookup failure becomes one NamingException with its
            // cause.
            NamingException nmEx = new NamingException("Failure to create InitialContextFactory!");
            nmEx.initCause(cnfEx);
            throw nmEx;
        }
	}
}
