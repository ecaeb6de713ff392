/*
 * Builds the local "java:" naming context through the inherited javaURLContextFactory behaviour.
 */
package com.talvazo.jndi;

import com.talvazo.enterprise.naming.java.javaURLContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class LocalCtxFactory extends javaURLContextFactory implements InitialContextFactory
{
	public static Context getLocalContext() throws NamingException
	{
		LocalCtxFactory ctxFactory = new LocalCtxFactory();
		Hashtable<?, ?> properties = new Hashtable<Object, Object>();
		// Passes an empty environment, so only defaults from the parent factory apply.
		return ctxFactory.getInitialContext(properties);

	}
}
