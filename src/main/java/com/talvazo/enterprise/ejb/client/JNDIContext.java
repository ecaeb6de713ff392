/*
 * Serves two roles. As an InitialContextFactory it parses PROVIDER_URL into a host and port and
 * returns a fresh context holding a copy of the environment. As that context it answers each
 * lookup over its own socket using the legacy bootstrap exchange, and every other naming operation
 * fails with OperationNotSupportedException. The static helpers turn resource metadata or entry
 * strings into client objects: DriverManager data sources, connection factories set up through
 * String setters, destinations, web service clients and bindings looked up on demand. Most of them
 * load classes through loadClass, which prefers the thread's context class loader.
 */
package com.talvazo.enterprise.ejb.client;

import com.talvazo.ejb.spark.protocol.BootstrapProtocolUtils;
import com.talvazo.enterprise.util.ObjectInputStreamWithLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;
import javax.xml.namespace.QName;

/**
 * Client context of the legacy EJB protocol, and the helpers that turn the resource metadata a
 * server sends into client objects.
 * <p>
 * The legacy protocol runs on the spark TCP port: the client sends the "Legacy" bootstrap packet,
 * waits for the server's ready byte, then writes the operation and the name (Java serialization)
 * and reads back the object or the NamingException. Only lookup is offered.
 */
public class JNDIContext implements InitialContextFactory, Context {

    /** The byte the legacy server answers a bootstrap with. */
    public static final int LEGACY_READY = 'R';

    /**
     * One parser is shared by every instance, because parsing a composite name needs no state from
     * any context.
     */
    private static final NameParser simpleNameParser = new SimpleNameParser();

    /**
     * A copy of the caller's table, made by getInitialContext; an instance made only through the
     * public constructor has none.
     */
    private Hashtable<Object, Object> environment;

    /**
     * Parsed from the first PROVIDER_URL entry; every lookup connects to this host and port.
     */
    private String host;

    private int port;

    /**
     * Public and without arguments so that the naming framework can create the factory; that
     * instance only serves to call getInitialContext.
     */
    public JNDIContext() {
    }

    /**
     * A context on the first server of PROVIDER_URL ("host:port", any "scheme://" prefix is
     * dropped).
     */
    @Override
    public Context getInitialContext(Hashtable<?, ?> env) throws NamingException {
        // A separate context is returned, so the factory instance itself keeps no environment,
        // host or port.
        JNDIContext context = new JNDIContext();
        // Copied so that later changes to the caller's table do not reach this context.
        context.environment = env == null ? new Hashtable<Object, Object>() : new Hashtable<Object, Object>(env);
        String url = (String) context.environment.get(Context.PROVIDER_URL);
        if (url == null) {
            throw new ConfigurationException("No " + Context.PROVIDER_URL + " given");
        }
        // Only the first of the comma-separated URLs is used; there is no failover to the others.
        url = url.split(",")[0].trim();
        int scheme = url.indexOf("://");
        if (scheme != -1) {
            url = url.substring(scheme + 3);
        }
        int colon = url.lastIndexOf(':');
        // A URL without a colon makes substring(0, -1) throw, and a non-numeric port throws
        // NumberFormatException; both arrive here as RuntimeException and become
        // ConfigurationException with the cause kept.
        try {
            context.host = url.substring(0, colon);
            context.port = Integer.parseInt(url.substring(colon + 1));
        } catch (RuntimeException e) {
            throw (NamingException) new ConfigurationException("Illegal provider url " + url).initCause(e);
        }
        return context;
    }

    @Override
    public Object lookup(String name) throws NamingException {
        Object result;
        // One socket per lookup, and try-with-resources closes it on every path; no connection is
        // reused between calls.
        try (Socket socket = new Socket(host, port)) {
            OutputStream out = socket.getOutputStream();
            // The bootstrap bytes must go out before any serialized data, because the server's
            // single ready byte is awaited before the request is written.
            out.write(BootstrapProtocolUtils.getLegacyPackage());
            out.flush();
            InputStream in = socket.getInputStream();
            // read() returns -1 on a closed stream, so a server that hangs up also counts as not
            // ready. The CommunicationException thrown here is a NamingException, so it passes the
            // catch below unchanged.
            if (in.read() != LEGACY_READY) {
                throw new CommunicationException("No legacy EJB server at " + host + ":" + port);
            }
            // The ObjectOutputStream is created only after the ready byte, so its stream header
            // follows the bootstrap exchange. The operation and then the name are written as two
            // UTF strings.
            ObjectOutputStream request = new ObjectOutputStream(out);
            request.writeUTF("lookup");
            request.writeUTF(name);
            request.flush();
            // Exactly one object is read back, and the thread's context class loader is handed to
            // the reading stream.
            result = new ObjectInputStreamWithLoader(in, Thread.currentThread().getContextClassLoader()).readObject();
        } catch (IOException | ClassNotFoundException e) {
            // I/O failures and classes in the reply that cannot be found both become
            // CommunicationException, with the cause kept.
            throw (NamingException) new CommunicationException("Failure to lookup " + name + " at " + host + ":" + port).initCause(e);
        }
        // A server-side naming failure arrives as a serialized NamingException object, and it is
        // thrown here instead of being returned.
        if (result instanceof NamingException) {
            throw (NamingException) result;
        }
        return result;
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        // The Name form goes through toString, so a CompositeName of "a/b" is sent as the string
        // "a/b".
        return lookup(name.toString());
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        // There is no link resolution here: lookupLink does exactly what lookup does.
        return lookup(name);
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        return lookup(name);
    }

    /**
     * A new exception is built for each call, so each one thrown carries its own stack trace.
     */
    private static NamingException unsupported() {
        return new OperationNotSupportedException("The legacy EJB protocol offers lookup only");
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        throw unsupported();
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        throw unsupported();
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        throw unsupported();
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        throw unsupported();
    }

    @Override
    public void unbind(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public void unbind(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        throw unsupported();
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        throw unsupported();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        // The same shared parser is returned whatever name is passed.
        return simpleNameParser;
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        return simpleNameParser;
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        // The prefix is cloned first because addAll changes the Name it is called on. A prefix of
        // "a/b" and a name of "c" give "a/b/c".
        return ((Name) prefix.clone()).addAll(name);
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException {
        // Both strings are parsed as composite names, so '/' separates the components, and the
        // joined result is turned back into a string.
        return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Works on the copy made by getInitialContext, so the caller's original table is not
        // affected.
        return environment.put(propName, propVal);
    }

    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        return environment.remove(propName);
    }

    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        return environment;
    }

    /**
     * Nothing to release, because each lookup opens and closes its own socket.
     */
    @Override
    public void close() throws NamingException {
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        // Empty, because the context stands for the root of the server's names.
        return "";
    }

    /**
     * A binding whose object is looked up in its context the first time it is asked for.
     */
    public static class LazyBinding extends Binding {

        private static final long serialVersionUID = 1L;

        /**
         * Transient, so the context is not serialized with the binding.
         */
        private final transient Context context;

        public LazyBinding(String name, String className, Context context) {
            // Starts with a null object; getObject fills it in on demand.
            super(name, className, null);
            this.context = context;
        }

        /**
         * Synchronized so that two threads asking for the object first do not both perform the
         * lookup.
         */
        @Override
        public synchronized Object getObject() {
            // A null object means it has not been looked up yet, so a lookup that yields null is
            // repeated on the next call.
            if (super.getObject() == null) {
                try {
                    // getName is the name given to the constructor, and it is looked up in the
                    // context the binding was built with.
                    setObject(context.lookup(getName()));
                } catch (NamingException e) {
                    // Wrapped in an unchecked exception because Binding.getObject declares no
                    // checked exceptions.
                    throw new IllegalStateException("Failure to lookup " + getName() + "!", e);
                }
            }
            return super.getObject();
        }
    }

    /** Parses names as composite names ('/'-separated). */
    public static class SimpleNameParser implements NameParser {

        @Override
        public Name parse(String name) throws NamingException {
            return new CompositeName(name);
        }
    }

    /**
     * Returns the same shared instance that getNameParser hands out.
     */
    public static NameParser getSimpleNameParser() {
        return simpleNameParser;
    }

    /**
     * A data source that opens connections itself through DriverManager.
     */
    public static DataSource createDataSource(final DataSourceMetaData metaData) throws NamingException {
        // Runs only when a driver class is named. The class is loaded with initialization, so a
        // driver that registers itself with DriverManager in a static initializer becomes
        // available.
        if (metaData.getJdbcDriver() != null) {
            try {
                Class.forName(metaData.getJdbcDriver(), true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                throw (NamingException) new NamingException("JDBC driver " + metaData.getJdbcDriver() + " not found").initCause(e);
            }
        }
        return new DataSource() {
            private PrintWriter logWriter;
            private int loginTimeout;

            public Connection getConnection() throws SQLException {
                // The no-argument form passes the metadata's default user and password, which may
                // be null.
                return getConnection(metaData.getDefaultUserName(), metaData.getDefaultPassword());
            }

            public Connection getConnection(String user, String password) throws SQLException {
                // Each call opens a new connection through DriverManager on the stored URL;
                // nothing is pooled.
                return DriverManager.getConnection(metaData.getJdbcUrl(), user, password);
            }

            public PrintWriter getLogWriter() {
                return logWriter;
            }

            public void setLogWriter(PrintWriter out) {
                logWriter = out;
            }

            // The timeout is only stored and reported back by getLoginTimeout.
            public void setLoginTimeout(int seconds) {
                loginTimeout = seconds;
            }

            public int getLoginTimeout() {
                return loginTimeout;
            }

            public Logger getParentLogger() throws SQLFeatureNotSupportedException {
                throw new SQLFeatureNotSupportedException();
            }

            public <T> T unwrap(Class<T> iface) throws SQLException {
                // This data source wraps nothing, so unwrap succeeds only for types it is an
                // instance of itself, such as DataSource.
                if (iface.isInstance(this)) {
                    return iface.cast(this);
                }
                throw new SQLException("Not a wrapper of " + iface);
            }

            public boolean isWrapperFor(Class<?> iface) {
                return iface.isInstance(this);
            }
        };
    }

    /**
     * An instance of the factory class with its String properties set through their setters.
     */
    public static Object createConnectionFactory(ConnectionFactoryMetaData metaData) throws NamingException {
        try {
            // The factory class needs a public constructor without arguments.
            Object factory = loadClass(metaData.getClassName()).getConstructor().newInstance();
            if (metaData.getProperties() != null) {
                for (Map.Entry<Object, Object> property : metaData.getProperties().entrySet()) {
                    String key = (String) property.getKey();
                    // Each setter name is built from its key, so "serverUrl" becomes
                    // "setServerUrl". The setter must take one String, and the stored value is
                    // passed to it as it is.
                    String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                    factory.getClass().getMethod(setter, String.class).invoke(factory, property.getValue());
                }
            }
            return factory;
        } catch (Exception e) {
            throw (NamingException) new NamingException("Failure to create connection factory " + metaData.getClassName()).initCause(e);
        }
    }

    /**
     * An instance of the destination class built from the physical name.
     */
    public static Object createDestination(DestinationMetaData metaData) throws NamingException {
        try {
            // The destination class needs a public constructor whose only parameter is the
            // physical name as a String.
            return loadClass(metaData.getClassName()).getConstructor(String.class).newInstance(metaData.getPhysicalName());
        } catch (Exception e) {
            throw (NamingException) new NamingException("Failure to create destination " + metaData.getPhysicalName()).initCause(e);
        }
    }

    /**
     * The generated service class, on the WSDL location and service name when they are given.
     */
    public static Object createWebservice(WsMetaData metaData) throws NamingException {
        try {
            Class<?> serviceClass = loadClass(metaData.getServiceClass());
            // Without a WSDL URL the no-argument constructor is used. Otherwise the (URL, QName)
            // constructor receives the parsed URL and a QName built from the namespace and service
            // name; a malformed URL fails through the catch below.
            if (metaData.getWsdlUrl() == null) {
                return serviceClass.getConstructor().newInstance();
            }
            return serviceClass.getConstructor(URL.class, QName.class).newInstance(new URL(metaData.getWsdlUrl()),
                    new QName(metaData.getServiceNamespace(), metaData.getServiceName()));
        } catch (Exception e) {
            throw (NamingException) new NamingException("Failure to create web service " + metaData.getServiceClass()).initCause(e);
        }
    }

    /**
     * Turns a resource entry into its object: "link:name" is looked up, "datasource:driver:url"
     * is a data source, "queue:class:name" and "topic:class:name" are destinations of that JMS
     * class; any other value is the object itself.
     */
    public static Object parseEntry(String name, String value) throws NamingException {
        if (value.startsWith("link:")) {
            // The target is resolved through a new InitialContext, which uses the JVM's default
            // naming setup.
            return new InitialContext().lookup(value.substring("link:".length()));
        }
        if (value.startsWith("datasource:")) {
            String rest = value.substring("datasource:".length());
            // The value is split at the first colon only, so "datasource:a.Driver:jdbc:db:one"
            // gives driver "a.Driver" and URL "jdbc:db:one". The data source gets no default user
            // or password.
            int colon = rest.indexOf(':');
            return createDataSource(new DataSourceMetaData(rest.substring(0, colon), rest.substring(colon + 1), null, null));
        }
        if (value.startsWith("queue:") || value.startsWith("topic:")) {
            // "queue:" and "topic:" have the same length, so one substring strips either prefix,
            // and the kind of destination is not passed on.
            String rest = value.substring("queue:".length());
            int colon = rest.indexOf(':');
            if (colon == -1) {
                throw new ConfigurationException("No destination class in " + value + " for " + name);
            }
            // For "queue:a.Queue:orders" the class part is "a.Queue" and the name part is
            // "orders". DestinationMetaData receives the name first and then the class.
            return createDestination(new DestinationMetaData(rest.substring(colon + 1), rest.substring(0, colon)));
        }
        // Any other value, including one with an unknown prefix, is returned as the plain string.
        return value;
    }

    private static Class<?> loadClass(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Classes are initialized when loaded. The thread's context loader is preferred, and this
        // class's own loader is used when the thread has none.
        return Class.forName(className, true, loader != null ? loader : JNDIContext.class.getClassLoader());
    }
}
