/*
 * Picks a Spark transport, HTTP or TCP, from endpoint settings and the provider URL, then hands
 * the environment to that transport's factory. Before deciding, it copies entries from
 * jndi.properties into the caller's environment wherever a key is absent. Checks run in a fixed
 * order: HTTP endpoints, TCP endpoints, then the provider URL prefix. The first match wins. It
 * returns null when the environment is null or nothing matches. Callers read that null as "not a
 * Spark lookup".
 */
package com.talvazo.jndi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

class SparkCtxFactory implements InitialContextFactory {
	/**
	 * Property keys and URL prefixes that drive transport choice. The keys are read from both the
	 * environment and the system properties.
	 */
	public static final String SPARK_HTTP_ENDPOINTS_PROPRETY = "com.talvazo.jndi.sparkHTTP.endpoints";
	public static final String SPARK_TCP_ENDPOINTS_PROPRETY = "com.talvazo.jndi.sparkTCP.endpoints";
	/**
	 * Prefix checks use startsWith, so they are case-sensitive.
	 */
	public static final String SPARK_HTTP_PROTOCOL_PREFIX = "sparkHTTP://";
	public static final String SPARK_TCP_PROTOCOL_PREFIX = "sparkTCP://";

	@SuppressWarnings("unchecked")
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		if (environment != null) {
            // 合并 jndi.properties 中的属性
			mergeJndiProperties(environment);
			
			// An environment value, including one merged from jndi.properties, overrides the
			// system property. For example, a system value "a" and an environment value "b" give
			// "b".
			String HTTPENDPOINTS = System.getProperty(SPARK_HTTP_ENDPOINTS_PROPRETY);
			if (environment.get(SPARK_HTTP_ENDPOINTS_PROPRETY) != null) {
				HTTPENDPOINTS = (String) environment.get(SPARK_HTTP_ENDPOINTS_PROPRETY);
			}
			// An empty string counts as unset. An environment entry of "" therefore hides a
			// non-empty system value and falls through to the TCP check.
			if (HTTPENDPOINTS != null && !HTTPENDPOINTS.equals("")) {
				InitialContextFactory httpCtxFactory = createHttpCtxFactory();
				return httpCtxFactory.getInitialContext(environment);
			}
			
            // TCP endpoints are consulted only when no HTTP endpoints were found, so with both
            // set, HTTP wins.
            String TCPENDPOINTS = System.getProperty(SPARK_TCP_ENDPOINTS_PROPRETY);
            if (environment.get(SPARK_TCP_ENDPOINTS_PROPRETY) != null) {
            	TCPENDPOINTS = (String) environment.get(SPARK_TCP_ENDPOINTS_PROPRETY);
            }
            if (TCPENDPOINTS != null && !TCPENDPOINTS.equals("")) {
                InitialContextFactory tcpCtxFactory = createTcpCtxFactory();
                return tcpCtxFactory.getInitialContext(environment);
            }

            String URLPROVIDER = System.getProperty(Context.PROVIDER_URL);
            if (environment.get(Context.PROVIDER_URL) != null) {
                URLPROVIDER = (String) environment.get(Context.PROVIDER_URL);
            }
            if (URLPROVIDER != null && (!"".equals(URLPROVIDER))) {
                if (URLPROVIDER.startsWith(SPARK_HTTP_PROTOCOL_PREFIX)) {
                	InitialContextFactory httpCtxFactory = createHttpCtxFactory();
					return httpCtxFactory.getInitialContext(environment);
                }

                if (URLPROVIDER.startsWith(SPARK_TCP_PROTOCOL_PREFIX)) {
                    InitialContextFactory tcpCtxFactory = createTcpCtxFactory();
                    return tcpCtxFactory.getInitialContext(environment);
                }
            }
		}
		
		// Reached for a null environment, or when no setting matches.
		return null;
	}

	@SuppressWarnings("unchecked")
	private static InitialContextFactory createTcpCtxFactory() throws NamingException {
		try {
			ClassLoader loader = getClassLoader();

			// The TCP factory is loaded reflectively, so this class compiles and loads without it.
			// A missing class surfaces only when TCP is chosen.
			Class<InitialContextFactory> factoryClass = (Class<InitialContextFactory>) loader.loadClass("com.talvazo.ejb.spark.naming.TcpCtxFactory");
			return factoryClass.newInstance();

		} catch (Exception ex) {
			NamingException nmEx = new NamingException("Failure to crate InitialContextFactory for sparkTCP!");
			nmEx.initCause(ex);
			throw nmEx;
		}
	}

	@SuppressWarnings("unchecked")
	private static InitialContextFactory createHttpCtxFactory() throws NamingException {
		try {
			ClassLoader loader = getClassLoader();

			// Same reflective loading as the TCP path, wrapping any failure in a NamingException.
			Class<InitialContextFactory> factoryClass = (Class<InitialContextFactory>) loader.loadClass("com.talvazo.ejb.spark.naming.HttpCtxFactory");
			return factoryClass.newInstance();

		} catch (Exception ex) {
			NamingException nmEx = new NamingException("Failure to crate InitialContextFactory for sparkHTTP!");
			nmEx.initCause(ex);
			throw nmEx;
		}
	}

	/**
	 * Uses the thread's context loader and falls back to this class's own loader when that is
	 * null. Resource lookup and factory loading therefore always get a non-null loader.
	 */
	private static ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		if (loader == null) {
			loader = SparkCtxFactory.class.getClassLoader();
		}
		return loader;
	}
	
    /**
     * 将 jndi.properties 中环境里尚未设置的属性合并进来
     */
    @SuppressWarnings("unchecked")
    private void mergeJndiProperties(Hashtable env) {
        // This writes straight into the caller's Hashtable, so merged keys stay visible to the
        // caller after the lookup.
        InputStream resourceStream = null;
        try {
            Properties jndiProperties = new Properties();
            // If no jndi.properties is found, jndiProperties stays empty and nothing is merged.
            resourceStream = getClassLoader().getResourceAsStream("jndi.properties");
            if (resourceStream != null) {
                jndiProperties.load(resourceStream);
            }
            for (Object key: jndiProperties.keySet()) {
                // Existing keys are never overwritten, so explicit environment values keep
                // priority over the file.
                if (!env.containsKey(key)) {
                    env.put(key, jndiProperties.get(key));
                }
            }
        } catch (IOException e) {
        } finally {
            // The stream is closed whether loading succeeded or not. If the read throws, the loop
            // is skipped and the environment is left unchanged.
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
