package com.talvazo.enterprise.ejb.core.stateful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvazo.enterprise.appserv.deployment.AppDeployer;
import com.talvazo.enterprise.appserv.deployment.handler.DeployApplicationHandler;
import com.talvazo.enterprise.appserv.deployment.handler.DeployOptions;
import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.ejb.BeanContext;
import com.talvazo.enterprise.ejb.InterfaceType;
import com.talvazo.enterprise.ejb.ProxyInfo;
import com.talvazo.enterprise.ejb.assembler.classic.assemblercontext.EJBSessionConfigUtils;
import com.talvazo.enterprise.ejb.core.BeanContainer;
import com.talvazo.enterprise.ejb.core.ivm.BaseEjbProxyHandler;
import com.talvazo.enterprise.server.ContextHolder;
import com.talvazo.enterprise.server.ServerContext;
import com.talvazo.jndi.LocalCtxFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
 * (port -Dcom.talvazo.test.redisPort, default 6379); skipped when none answers.
 */
public class RedisSessionTest {

    private static final int PORT = Integer.getInteger("com.talvazo.test.redisPort", 6379);

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Jedis redis;

    private static Context ctx;

    @Remote
    public interface Cart {
        int add(int n);

        @Remove
        void checkout();
    }

    @Stateful
    public static class CartBean implements Cart, Serializable {
        private int total;

        public int add(int n) {
            return total += n;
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
            redis.ping();
        } catch (RuntimeException e) {
            Assume.assumeNoException("no Redis on port " + PORT, e);
        }
        Path dir = tmp.getRoot().toPath();
        System.setProperty("com.talvazo.instanceRoot", dir.resolve("instance").toString());
        File config = dir.resolve("server.config").toFile();
        Files.write(config.toPath(), ("<server><web-container><session-managers>"
                + "<session-manager name='redis' class-name='com.talvazo.web.sm.manager.redis.RedisSessionManager'>"
                + "<manager-properties><property name='host' value='127.0.0.1'/><property name='port' value='" + PORT + "'/>"
                + "<property name='max-total' value='4'/></manager-properties></session-manager>"
                + "</session-managers></web-container><applications/></server>").getBytes(StandardCharsets.UTF_8));
        Server server = (Server) ConfigServiceGlobals.load(config).getLocator().getRootConfigBean("server");
        ContextHolder.serverContext = new ServerContext(server, RedisSessionTest.class.getClassLoader());

        DeployOptions options = new DeployOptions();
        options.setName("redisapp");
        options.setFile(buildJar(dir));
        options.setEnabled(true);
        options.setDelegate(false);
        options.setDeployOrder(100);
        options.setJspPrecompile(false);
        options.setHighAvailability(false);
        options.setEjbSessionManager("redis");
        assertTrue(new DeployApplicationHandler(options).process().isEmpty());
        ctx = LocalCtxFactory.getLocalContext();
    }

    @AfterClass
    public static void undeploy() throws Exception {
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
                if (file.getFileName().toString().startsWith("RedisSessionTest$")) {
                    out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                    out.write(Files.readAllBytes(file));
                }
            }
        }
        return jar;
    }

    private static ProxyInfo info(Object proxy) {
        return ((BaseEjbProxyHandler) java.lang.reflect.Proxy.getInvocationHandler(proxy)).getProxyInfo();
    }

    private static Object sessionId(Object proxy) {
        return info(proxy).getPrimaryKey();
    }

    /** The Redis key of a session: the EJB session prefix and the serialized id. */
    private static byte[] key(Object proxy) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(EJBSessionConfigUtils.getEJBSessionPrefix());
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(sessionId(proxy));
        }
        return bytes.toByteArray();
    }

    @Test
    public void statefulBeanKeepsItsStateInRedis() throws Exception {
        Cart cart = (Cart) ctx.lookup("CartBean");
        assertTrue(redis.exists(key(cart)));
        assertEquals(3, cart.add(3));
        assertEquals(7, cart.add(4));
        String stored = new String(redis.get(key(cart)), StandardCharsets.ISO_8859_1);
        assertTrue(stored, stored.contains(CartBean.class.getName()));
        assertEquals("no time-out without @StatefulTimeout", -1, (long) redis.ttl(key(cart)));
        cart.checkout();
    }

    @Test
    public void sessionGoesOnInASecondContainerSharingTheRedis() throws Exception {
        Cart cart = (Cart) ctx.lookup("CartBean");
        assertEquals(2, cart.add(2));
        BeanContext bean = info(cart).getBeanContext();
        BeanContainer second = new BeanContainer(bean, "redis");
        try {
            Object total = second.invoke(bean.getDeploymentID(), InterfaceType.BUSINESS_REMOTE, Cart.class,
                Cart.class.getMethod("add", int.class), new Object[] {5}, sessionId(cart));
            assertEquals(7, total);
        } finally {
            second.destroy();
        }
        assertEquals("the first sees the second's state", 8, cart.add(1));
        cart.checkout();
    }

    @Test
    public void removedOrTimedOutSessionIsGoneFromRedis() throws Exception {
        Cart cart = (Cart) ctx.lookup("CartBean");
        cart.add(1);
        byte[] cartKey = key(cart);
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
        assertTrue(redis.ttl(basketKey) > 0);
        Thread.sleep(1500);
        assertFalse(redis.exists(basketKey));
        try {
            basket.add(1);
            fail("a timed-out session answered");
        } catch (NoSuchEJBException expected) {
        }
    }
}
