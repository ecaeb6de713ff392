/*
 * Runs client-side naming and EJB calls against one RemoteTestServer shared by every test in the
 * class, started before the first test and stopped after the last. Contexts are made through
 * InitialContext with RemoteCtxFactory and a sparkTCP or sparkHTTP provider URL (the env helper),
 * or by calling a factory directly. The tests cover several ways of reaching the server, naming
 * operations on its context, and business and EJB 2 calls under both serialization types. They
 * also cover login and logout through context close, and the legacy factory.
 */
package com.talvazo.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvazo.ejb.spark.naming.HttpCtxFactory;
import com.talvazo.ejb.spark.naming.SparkSerialContext;
import com.talvazo.ejb.spark.naming.SparkSerialContextProvider;
import com.talvazo.ejb.spark.naming.TcpCtxFactory;
import com.talvazo.enterprise.ejb.core.TestBeans;
import com.talvazo.enterprise.ejb.core.TestBeans.Account;
import com.talvazo.enterprise.ejb.core.TestBeans.AccountHome;
import com.talvazo.enterprise.ejb.core.TestBeans.Calculator;
import com.talvazo.enterprise.ejb.core.TestBeans.Counter;
import com.talvazo.enterprise.ejb.core.TestBeans.Greeter;
import com.talvazo.enterprise.ejb.core.TestBeans.GreeterHome;
import com.talvazo.enterprise.ejb.core.security.SecurityLoginException;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.SecurityService;
import com.talvazo.enterprise.server.PEMain;
import com.talvazo.enterprise.web.PEWebContainer;
import com.talvazo.ejb.spark.naming.LocalSerialContextProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.NoSuchObjectException;
import java.util.Arrays;
import java.util.Hashtable;

import javax.ejb.EJBException;
import javax.ejb.Handle;
import javax.ejb.NoSuchEJBException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Client and server in one JVM over loopback: the server started from the shipped configuration
 * (spark TCP listener and the spark HTTP servlet), the client through the context factories.
 */
public class RemoteCtxFactoryTest {

    private static PEWebContainer server;

    private static String tcpUrl;

    private static String httpUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RemoteTestServer.start();
        // The URLs use the ports start has just chosen, so they are built only after it returns.
        tcpUrl = "sparkTCP://127.0.0.1:" + RemoteTestServer.tcpPort;
        httpUrl = "sparkHTTP://127.0.0.1:" + RemoteTestServer.httpPort;
    }

    @AfterClass
    public static void stopServer() {
        PEMain.stop(server);
    }

    private static Hashtable<String, Object> env(String url) {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, RemoteCtxFactory.class.getName());
        env.put(Context.PROVIDER_URL, url);
        return env;
    }

    /**
     * Only NameNotFoundException counts as not found; any other NamingException propagates and
     * fails the test.
     */
    private static void assertNotFound(Context ctx, String name) throws Exception {
        try {
            ctx.lookup(name);
            fail(name + " found");
        } catch (NameNotFoundException expected) {
        }
    }

    @Test
    public void lookupOverTcpAndHttpFromUrlsAndEndpoints() throws Exception {
        Hashtable<String, Object> tcpEndpoints = new Hashtable<String, Object>();
        // Endpoint properties take host:port with no scheme, unlike the provider URLs.
        tcpEndpoints.put(TcpCtxFactory.TCP_ENDPOINTS_PROPRETY, "127.0.0.1:" + RemoteTestServer.tcpPort);
        Hashtable<String, Object> httpEndpoints = new Hashtable<String, Object>();
        httpEndpoints.put(HttpCtxFactory.HTTP_ENDPOINTS_PROPRETY, "127.0.0.1:" + RemoteTestServer.httpPort);
        // the provider URL HttpCtxFactory publishes for the JAAS login must be one it accepts
        System.clearProperty("com.talvazo.enterprise.server.uri");
        // Called for its side effect of setting com.talvazo.enterprise.server.uri, which was
        // cleared just before, so the value read next comes from this call.
        new HttpCtxFactory().getInitialContext(httpEndpoints);
        Hashtable<String, Object> published = new Hashtable<String, Object>();
        published.put(Context.PROVIDER_URL, System.getProperty("com.talvazo.enterprise.server.uri"));
        // The four contexts are TCP and HTTP through InitialContext, TCP endpoints through
        // RemoteCtxFactory, and the URL HttpCtxFactory published; each must resolve the bean and
        // report a missing name.
        for (Context ctx : Arrays.asList(new InitialContext(env(tcpUrl)), new InitialContext(env(httpUrl)),
                new RemoteCtxFactory().getInitialContext(tcpEndpoints), new HttpCtxFactory().getInitialContext(published))) {
            Calculator calc = (Calculator) ctx.lookup("java:global/app/mod/CalculatorBean");
            assertEquals(5, calc.add(2, 3));
            assertNotFound(ctx, "NoSuchBean");
        }
        // the same factory called again goes where the new provider URL says (nowhere here)
        TcpCtxFactory reused = new TcpCtxFactory();
        reused.getInitialContext(env(tcpUrl));
        try {
            // Nothing listens on port 1, so a NamingException shows the new URL was used rather
            // than the one from the first call.
            reused.getInitialContext(env("sparkTCP://127.0.0.1:1"));
            fail("the earlier provider URL was used");
        } catch (NamingException expected) {
        }
    }

    @Test
    public void namingOperationsOnTheServersContext() throws Exception {
        SparkSerialContext ctx = (SparkSerialContext) new RemoteCtxFactory().getInitialContext(env(tcpUrl));
        // A 40000-character string checks that a large bound value comes back unchanged.
        char[] big = new char[40000];
        Arrays.fill(big, 'x');
        ctx.bind("remote/big", new String(big));
        assertEquals(new String(big), ctx.lookup("remote/big"));
        ctx.rebind("remote/big", "small");
        ctx.rename("remote/big", "remote/renamed");
        // After rebind and rename, the first entry listed under remote is expected to be renamed.
        assertEquals("renamed", ctx.list("remote").next().getName());
        // The provider looked up from the context's environment must also list remote among its
        // top-level names.
        assertTrue(SparkSerialContextProvider.getProvider(ctx.getEnvironment()).list().containsKey("remote"));
        assertTrue(ctx.createSubcontext("remote/sub") instanceof Context);
        Context remote = (Context) ctx.lookup("remote");
        assertFalse(remote.list("sub").hasMore());
        assertFalse(remote.listBindings("sub").hasMore());
        // lookupLink on a name bound to a plain value returns the value itself, here the string
        // set by rebind.
        assertEquals("small", remote.lookupLink("renamed"));
        ctx.destroySubcontext("remote/sub");
        ctx.unbind("remote/renamed");
        assertNotFound(ctx, "remote/renamed");
    }

    @Test
    public void businessAndEjb2CallsInSparkAndJavaSerialization() throws Exception {
        // The whole sequence runs once per serialization type, chosen by a property in the client
        // environment.
        for (String type : new String[] {"SPARK", "JAVA"}) {
            Hashtable<String, Object> env = env(tcpUrl);
            env.put("com.talvazo.ejb.spark.serializationType", type);
            Context ctx = new InitialContext(env);
            Calculator calc = (Calculator) ctx.lookup("CalculatorBean");
            assertEquals(7, calc.add(3, 4));
            // An application exception reaches the client as its own type, a system failure as
            // EJBException.
            try {
                calc.fail("app");
                fail();
            } catch (TestBeans.CalcException expected) {
            }
            try {
                calc.fail("system");
                fail();
            } catch (EJBException expected) {
            }
            Counter counter = (Counter) ctx.lookup("CounterBean");
            assertEquals(1, counter.increment());
            assertEquals(2, counter.increment());
            // A Counter proxy created on the server by FactoryBean and returned to the client must
            // work on its own and not equal the one looked up directly.
            Counter fromBean = ((RemoteTestServer.Factory) ctx.lookup("FactoryBean")).newCounter();
            assertEquals(1, fromBean.increment());
            assertNotEquals(counter, fromBean);
            // Comparing a proxy with an object that is not a proxy must simply be unequal.
            assertNotEquals(counter, "a counter");
            // done removes the stateful bean, after which further calls raise NoSuchEJBException.
            counter.done();
            try {
                counter.increment();
                fail("removed stateful bean answered");
            } catch (NoSuchEJBException expected) {
            }
        }
        // The EJB 2 home, handle and entity checks run over HTTP only.
        Context ctx = new InitialContext(env(httpUrl));
        GreeterHome home = (GreeterHome) ctx.lookup("GreeterBean");
        assertEquals(GreeterHome.class, home.getEJBMetaData().getHomeInterfaceClass());
        Greeter greeter = home.create("Bob");
        // The handle is serialized and read back, so it must carry enough to find the session
        // again without the original proxy.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(greeter.getHandle());
        Handle handle = (Handle) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Hello Bob", ((Greeter) handle.getEJBObject()).greet());
        // Removing by handle through the home ends the session for every proxy of it, including
        // greeter.
        home.remove(handle);
        try {
            greeter.greet();
            fail("removed session answered");
        } catch (NoSuchObjectException expected) {
        }
        // A second handle read from the same bytes still yields a proxy, but the session behind it
        // is gone, so remove fails too.
        Greeter removed = (Greeter) ((Handle) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()).getEJBObject();
        try {
            removed.remove();
            fail("removed session removed again");
        } catch (NoSuchObjectException expected) {
        }
        // AccountBean is the bean-managed entity declared in the ejb-jar.xml that RemoteTestServer
        // writes, keyed by String.
        AccountHome accounts = (AccountHome) ctx.lookup("AccountBean");
        accounts.create("r1", 40);
        Account found = accounts.findByPrimaryKey("r1");
        assertEquals(40, found.getBalance());
        // Entities are removed once by primary key and once by handle; both leave findByPrimaryKey
        // throwing ObjectNotFoundException.
        accounts.remove("r1");
        try {
            accounts.findByPrimaryKey("r1");
            fail("removed entity found");
        } catch (ObjectNotFoundException expected) {
        }
        accounts.create("r2", 1);
        accounts.remove(accounts.findByPrimaryKey("r2").getHandle());
        try {
            accounts.findByPrimaryKey("r2");
            fail("removed entity found");
        } catch (ObjectNotFoundException expected) {
        }
    }

    @Test
    public void loginCarriesTheCallerAndCloseLogsOut() throws Exception {
        // The server's security service, reached in-process, tells whether a client's identity
        // token is still accepted.
        SecurityService security = SystemInstance.get().getComponent(SecurityService.class);
        for (String url : new String[] {tcpUrl, httpUrl}) {
            Hashtable<String, Object> env = env(url);
            env.put(Context.SECURITY_PRINCIPAL, "admin");
            env.put(Context.SECURITY_CREDENTIALS, "admin");
            SparkSerialContext ctx = (SparkSerialContext) new RemoteCtxFactory().getInitialContext(env);
            assertEquals("admin", ((Calculator) ctx.lookup("CalculatorBean")).whoAmI());
            // The identity token of the login made when the context was created.
            Object token = ctx.login().getClientIdentity();
            ((Context) ctx.lookup("java:global/app")).close();
            security.associate(token);
            // Closing the root context logs out, and the token is then rejected with
            // STALE_IDENTITY.
            ctx.close();
            try {
                security.associate(token);
                fail("token still valid after close");
            } catch (SecurityLoginException e) {
                assertEquals(SecurityLoginException.STALE_IDENTITY, e.getErrorCode());
            }
            // A wrong password must fail while the InitialContext is being created.
            env.put(Context.SECURITY_CREDENTIALS, "wrong");
            try {
                new InitialContext(env);
                fail("wrong password accepted");
            } catch (AuthenticationException expected) {
            }
        }
        // A context made without credentials sees ANONYMOUS, so the earlier logins do not carry
        // over to it.
        assertEquals("ANONYMOUS", ((Calculator) new InitialContext(env(tcpUrl)).lookup("CalculatorBean")).whoAmI());
        // A factory reused after its logged-in context is closed must not hand that identity to
        // the next context it makes.
        TcpCtxFactory factory = new TcpCtxFactory();
        Hashtable<String, Object> env = env(tcpUrl);
        env.put(Context.SECURITY_PRINCIPAL, "admin");
        env.put(Context.SECURITY_CREDENTIALS, "admin");
        factory.getInitialContext(env).close();
        assertEquals("ANONYMOUS", ((Calculator) factory.getInitialContext(env(tcpUrl)).lookup("CalculatorBean")).whoAmI());
    }

    @Test
    public void legacyLookupReachesTheServersJndi() throws Exception {
        // Bound in-process through the local provider so the legacy client has a known name to
        // find.
        LocalSerialContextProvider.getInstance().rebind("legacy/greeting", "hello");
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, LegacyRemoteCtxFactory.class.getName());
        // The legacy factory is given a bare host:port with no sparkTCP scheme.
        env.put(Context.PROVIDER_URL, "127.0.0.1:" + RemoteTestServer.tcpPort);
        Context ctx = new InitialContext(env);
        assertEquals("hello", ctx.lookup("legacy/greeting"));
        assertNotFound(ctx, "legacy/none");
    }
}
