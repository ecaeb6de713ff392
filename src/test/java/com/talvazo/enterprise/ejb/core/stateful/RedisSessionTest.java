/*
 * Deploys this test's nested stateful beans in-process through DeployApplicationHandler with a
 * Redis-backed EJB session manager, then inspects Redis directly through Jedis to check how
 * sessions are stored, expire and are removed. Class setup loads a server configuration naming the
 * session manager, installs it as the server context, builds the bean jar and deploys it; the jar,
 * the Jedis client and the local context are static and shared by the tests. Session keys are
 * rebuilt from proxies, so a test can watch a session's key appear and vanish. One test starts two
 * separate server JVMs sharing the same Redis to follow a remote session through a failover.
 */
package com.talvazo.enterprise.ejb.core.stateful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvazo.ejb.spark.client.SparkEJBObjectHandler;
import com.talvazo.enterprise.appserv.deployment.AppDeployer;
import com.talvazo.enterprise.appserv.deployment.handler.DeployApplicationHandler;
import com.talvazo.enterprise.appserv.deployment.handler.DeployOptions;
import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.ejb.ProxyInfo;
import com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.EJBSessionConfigUtils;
import com.talvazo.enterprise.ejb.core.ivm.BaseEjbProxyHandler;
import com.talvazo.enterprise.server.ContextHolder;
import com.talvazo.enterprise.server.ServerContext;
import com.talvazo.enterprise.server.PEMain;
import com.talvazo.jndi.LocalCtxFactory;
import com.talvazo.jndi.RemoteCtxFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.ejb.NoSuchEJBException;
import javax.ejb.Remote;
import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.StatefulTimeout;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import redis.clients.jedis.Jedis;

/**
 * Stateful beans of an application deployed (as by the deploy command) with the property
 * ejbSessionManager naming a Redis session manager, against the Redis server that .ci/run starts
 * (port -Dcom.talvazo.test.redisPort, default 6379); skipped when none answers. The session's move
 * between servers runs two server processes (PEMain) with the application deployed on both.
 */
public class RedisSessionTest {

    private static final int PORT = Integer.getInteger("com.talvazo.test.redisPort", 6379);

    /**
     * Temporary root for the instance root, the configuration, the jar and the two server folders;
     * the rule removes it after the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Direct Redis connection the tests use to read keys, values and time-to-live values behind
     * the container.
     */
    private static Jedis redis;

    private static Context ctx;

    /**
     * Written once by deploy and reused by startServer as the app-location of each spawned server.
     */
    private static File jar;

    @Remote
    public interface Cart {
        int add(int n);

        /** The spark port of the server that answers. */
        String where();

        @Remove
        void checkout();
    }

    @Stateful
    public static class CartBean implements Cart, Serializable {
        private int total;

        public int add(int n) {
            return total += n;
        }

        public String where() {
            // Reads the spark port that startServer passes with -D, which tells the tests which
            // server process answered.
            return System.getProperty("com.talvazo.sparkPort");
        }

        @Remove
        public void checkout() {
        }
    }

    @Remote
    public interface Basket {
        int add(int n);
    }

    @Stateful
    @StatefulTimeout(value = 1, unit = TimeUnit.SECONDS)
    public static class BasketBean implements Basket, Serializable {
        private int total;

        public int add(int n) {
            return total += n;
        }
    }

    @BeforeClass
    public static void deploy() throws Exception {
        redis = new Jedis("127.0.0.1", PORT);
        try {
            // A failed ping turns into an assumption failure, so the whole class is skipped rather
            // than failed.
            redis.ping();
        } catch (RuntimeException e) {
            Assume.assumeNoException("no Redis on port " + PORT, e);
        }
        Path dir = tmp.getRoot().toPath();
        // The instance root is set before the configuration is loaded and the application
        // deployed.
        System.setProperty("com.talvazo.instanceRoot", dir.resolve("instance").toString());
        File config = dir.resolve("server.config").toFile();
        // Declares a session manager named redis with host, port and max-total properties and no
        // applications; the name is what setEjbSessionManager refers to below.
        Files.write(config.toPath(), ("<server><web-container><session-managers>"
                + "<session-manager name='redis' class-name='com.talvazo.web.sm.manager.redis.RedisSessionManager'>"
                + "<manager-properties><property name='host' value='127.0.0.1'/><property name='port' value='" + PORT + "'/>"
                + "<property name='max-total' value='4'/></manager-properties></session-manager>"
                + "</session-managers></web-container><applications/></server>").getBytes(StandardCharsets.UTF_8));
        Server server = (Server) ConfigServiceGlobals.load(config).getLocator().getRootConfigBean("server");
        // The deploy handler runs against this server context, so it has to be installed first.
        ContextHolder.serverContext = new ServerContext(server, RedisSessionTest.class.getClassLoader());

        DeployOptions options = new DeployOptions();
        options.setName("redisapp");
        jar = buildJar(dir);
        options.setFile(jar);
        options.setEnabled(true);
        options.setDelegate(false);
        options.setDeployOrder(100);
        options.setJspPrecompile(false);
        options.setHighAvailability(false);
        options.setEjbSessionManager("redis");
        // An empty result from process is taken as a successful deploy.
        assertTrue(new DeployApplicationHandler(options).process().isEmpty());
        ctx = LocalCtxFactory.getLocalContext();
    }

    @AfterClass
    public static void undeploy() throws Exception {
        // ctx is set only when deploy finished, so a skipped class does not try to undeploy.
        if (ctx != null) {
            AppDeployer.getInstance().undeploy("redisapp");
        }
        if (redis != null) {
            redis.close();
        }
    }

    /** A jar of this test's bean classes (RedisSessionTest$*.class). */
    private static File buildJar(Path dir) throws Exception {
        Path classes = Paths.get(RedisSessionTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path pkg = classes.resolve(RedisSessionTest.class.getPackage().getName().replace('.', '/'));
        File jar = dir.resolve("cart.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()));
             Stream<Path> files = Files.list(pkg)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The "$" in the prefix keeps only the nested beans and interfaces, leaving out
                // the test class itself.
                if (file.getFileName().toString().startsWith("RedisSessionTest$")) {
                    out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                    out.write(Files.readAllBytes(file));
                }
            }
        }
        return jar;
    }

    /**
     * Only in-VM proxies have a BaseEjbProxyHandler, whose ProxyInfo holds the session's primary
     * key.
     */
    private static ProxyInfo info(Object proxy) {
        return ((BaseEjbProxyHandler) Proxy.getInvocationHandler(proxy)).getProxyInfo();
    }

    private static Object sessionId(Object proxy) {
        InvocationHandler handler = Proxy.getInvocationHandler(proxy);
        // Remote proxies obtained through RemoteCtxFactory use SparkEJBObjectHandler, which holds
        // the session id itself; other proxies get it from ProxyInfo.
        return handler instanceof SparkEJBObjectHandler ? ((SparkEJBObjectHandler) handler).getPrimaryKey()
            : info(proxy).getPrimaryKey();
    }

    /** The Redis key of a session: the EJB session prefix and the serialized id. */
    private static byte[] key(Object proxy) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The raw prefix bytes come first, then a Java serialization stream of the id with its
        // header; exists only finds the session if these bytes match the container's key exactly.
        bytes.write(EJBSessionConfigUtils.getEJBSessionPrefix());
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(sessionId(proxy));
        }
        return bytes.toByteArray();
    }

    @Test
    public void statefulBeanKeepsItsStateInRedis() throws Exception {
        Cart cart = (Cart) ctx.lookup("CartBean");
        // The session is already stored once the lookup returns, before any business call.
        assertTrue(redis.exists(key(cart)));
        assertEquals(3, cart.add(3));
        assertEquals(7, cart.add(4));
        // ISO-8859-1 maps each byte to one char, so the class name inside the serialized bytes can
        // be searched as text.
        String stored = new String(redis.get(key(cart)), StandardCharsets.ISO_8859_1);
        assertTrue(stored, stored.contains(CartBean.class.getName()));
        // In Redis a TTL of -1 means the key exists with no expiry, -2 that it is missing.
        assertEquals("no time-out without @StatefulTimeout", -1, (long) redis.ttl(key(cart)));
        cart.checkout();
    }

    /**
     * A server process with its own install root (the shipped configuration with the application
     * "cart" deployed with ejbSessionManager=redis), instance root and ports; started once its log
     * says so.
     */
    private static Process startServer(Path root, int sparkPort) throws Exception {
        Files.createDirectories(root.resolve("conf"));
        // Paths are resolved against the working directory, so the test expects to run where
        // conf/users.properties and conf/server.config exist.
        Files.copy(Paths.get("conf/users.properties"), root.resolve("conf/users.properties"));
        // The shipped configuration is copied with its quoted Redis port replaced by the test's
        // port, and an ejb-module named cart is added that deploys the shared jar with
        // ejbSessionManager set to redis.
        String config = new String(Files.readAllBytes(Paths.get("conf/server.config")), StandardCharsets.UTF_8)
            .replace("\"6379\"", "\"" + PORT + "\"")
            .replace("<applications/>", "<applications><ejb-module name='cart' location='${com.talvazo.instanceRoot}/cart' app-location='"
                + jar + "'><property name='ejbSessionManager' value='redis'/></ejb-module></applications>");
        Files.write(root.resolve("conf/server.config"), config.getBytes(StandardCharsets.UTF_8));
        File log = root.resolve("server.log").toFile();
        // A new JVM on the same classpath with its own install and instance roots, a free HTTP
        // port and the given spark port; stdout and stderr both go to server.log.
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "--add-exports", "java.base/sun.net.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
            "-Dcom.talvazo.installRoot=" + root, "-Dcom.talvazo.instanceRoot=" + root.resolve("instance"),
            "-Dcom.talvazo.httpPort=" + freePort(), "-Dcom.talvazo.sparkPort=" + sparkPort, PEMain.class.getName())
            .redirectErrorStream(true).redirectOutput(log).start();
        // Polls the log every 100 ms, up to 600 times (about a minute), for "Server started", and
        // fails at once if the process has exited.
        for (int i = 0; i < 600 && !new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("Server started"); i++) {
            assertTrue("server exited: " + log, server.isAlive());
            Thread.sleep(100);
        }
        return server;
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed so the port can be
     * handed to a server.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The provider URL lists both servers; with load balancing off and failover on, the first
     * server serves the session until it is stopped.
     */
    @Test
    public void remoteSessionMovesToASecondServerSharingTheRedis() throws Exception {
        int[] ports = {freePort(), freePort()};
        Process first = null;
        Process second = null;
        try {
            first = startServer(tmp.newFolder("server1").toPath(), ports[0]);
            second = startServer(tmp.newFolder("server2").toPath(), ports[1]);
            Hashtable<String, Object> env = new Hashtable<String, Object>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, RemoteCtxFactory.class.getName());
            env.put(Context.PROVIDER_URL, "sparkTCP://127.0.0.1:" + ports[0] + ",sparkTCP://127.0.0.1:" + ports[1]);
            // without load balancing the first server serves the session until it stops
            env.put("com.talvazo.jndi.spark.lb.enabled", "false");
            env.put("com.talvazo.jndi.spark.failover", "true");
            env.put("com.talvazo.jndi.spark.heuristicRetry", "true");
            Cart cart = (Cart) new InitialContext(env).lookup("java:global/cart/CartBean");
            // A new session answers 2 for add(2), and where returns the first server's spark port.
            assertEquals(2, cart.add(2));
            assertEquals(String.valueOf(ports[0]), cart.where());
            byte[] cartKey = key(cart);
            assertTrue(redis.exists(cartKey));
            // The proxy is serialized while the first server still runs, to check later that a
            // copy keeps the same session.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(cart);

            // waitFor makes sure the first server is gone before the next call.
            first.destroy();
            first.waitFor();
            // The second server loads the state from Redis: 2 stored plus 3 gives 5.
            assertEquals("the client failed over with the session", 5, cart.add(3));
            assertEquals(String.valueOf(ports[1]), cart.where());
            Cart copy = (Cart) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            // The deserialized copy reaches the same session: 5 plus 1 gives 6.
            assertEquals("the serialized proxy goes on with it", 6, copy.add(1));
            copy.checkout();
            // checkout through the copy ends the session and deletes its key, so the original
            // proxy then gets NoSuchEJBException.
            assertFalse(redis.exists(cartKey));
            try {
                cart.add(1);
                fail("a removed session answered");
            } catch (NoSuchEJBException expected) {
            }
        } finally {
            // Both server processes are stopped and awaited even when an assertion fails, and
            // either may still be null if startup failed.
            for (Process server : new Process[] {first, second}) {
                if (server != null) {
                    server.destroy();
                    server.waitFor();
                }
            }
        }
    }

    @Test
    public void removedOrTimedOutSessionIsGoneFromRedis() throws Exception {
        Cart cart = (Cart) ctx.lookup("CartBean");
        cart.add(1);
        byte[] cartKey = key(cart);
        // checkout is @Remove, so the session and its Redis key are gone before the next call.
        cart.checkout();
        assertFalse(redis.exists(cartKey));
        try {
            cart.add(1);
            fail("a removed session answered");
        } catch (NoSuchEJBException expected) {
        }

        Basket basket = (Basket) ctx.lookup("BasketBean");
        assertEquals(1, basket.add(1));
        byte[] basketKey = key(basket);
        // A positive TTL shows the one-second timeout became a Redis expiry.
        assertTrue(redis.ttl(basketKey) > 0);
        // Sleeping 1.5 seconds outlasts the one-second timeout, so both the key and the session
        // must be gone.
        Thread.sleep(1500);
        assertFalse(redis.exists(basketKey));
        try {
            basket.add(1);
            fail("a timed-out session answered");
        } catch (NoSuchEJBException expected) {
        }
    }
}
