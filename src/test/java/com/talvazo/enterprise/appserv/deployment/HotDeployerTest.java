/*
 * Starts the server's hot deployer against a temporary instance root and checks what it does with
 * archives that are dropped into, replaced in and removed from its directory. start() points the
 * instance root property at the temporary folder. It loads two configurations: once.config only
 * supplies an only-on-startup HotdeployConfig for a second deployer, and server.config becomes the
 * server context with a 100 ms check interval. It then seeds a leftover record and starts the
 * shared deployer, which runs until stop(). The tests share that deployer and the hot directory,
 * and they observe it mostly through marker files written beside each archive (_deployed,
 * _undeployed, _deployFailed).
 */
package com.talvazo.enterprise.appserv.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvazo.enterprise.appserv.deployment.common.ApplicationStateInfo;
import com.talvazo.enterprise.appserv.deployment.hotdeploy.HotdeployConfig;
import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.server.ContextHolder;
import com.talvazo.enterprise.server.ServerContext;
import com.talvazo.jndi.LocalCtxFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import javax.naming.NameNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hot deployer as the server starts it, polling every 100 ms.
 */
public class HotDeployerTest {

    /**
     * One folder for the whole class, because the deployer started once in start() keeps polling
     * the same directories across all tests.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    private static File instance;
    /**
     * The directory that server.config's auto-deploy entry names once ${com.talvazo.instanceRoot}
     * is replaced, so files moved here are the ones the shared deployer sees.
     */
    private static File hot;
    private static HotDeployer hotDeployer;
    /**
     * Comes from once.config, whose directory is a separate temporary folder the shared deployer
     * never polls.
     */
    private static HotdeployConfig onStartupOnly;

    @BeforeClass
    public static void start() throws Exception {
        instance = dir.newFolder("instance");
        hot = new File(instance, "hotdeploy");
        // Set before server.config is loaded and the deployer started, since the auto-deploy
        // directory there is written as ${com.talvazo.instanceRoot}/hotdeploy.
        System.setProperty("com.talvazo.instanceRoot", instance.getPath());
        // each check on a thread of its own
        System.setProperty("com.talvazo.enterprise.deployment.HotDeployer.useNewThreadToHotdeploy", "true");
        File once = dir.newFile("once.config");
        Files.write(once.toPath(), ("<server><web-container><auto-deploy directory='" + dir.newFolder("once")
                + "' only-on-startup='true'/></web-container></server>").getBytes(StandardCharsets.UTF_8));
        Server onceServer = (Server) ConfigServiceGlobals.load(once).getLocator().getRootConfigBean("server");
        // The bean loaded from once.config is used only for this HotdeployConfig, which
        // onlyOnStartupChecksOnceWhileStarting hands to a deployer it builds by hand.
        onStartupOnly = new HotdeployConfig(onceServer.getWebContainer().getAutoDeploy(), null, 0);
        File config = dir.newFile("server.config");
        Files.write(config.toPath(), ("<server><web-container><auto-deploy directory='${com.talvazo.instanceRoot}/hotdeploy'"
                + " check-interval='100'/></web-container><applications/></server>").getBytes(StandardCharsets.UTF_8));
        Server server = (Server) ConfigServiceGlobals.load(config).getLocator().getRootConfigBean("server");
        // The server context is set before the hot deployer is fetched from ServerDeployContext
        // below.
        ContextHolder.serverContext = new ServerContext(server, HotDeployerTest.class.getClassLoader());
        // left by an earlier run: the record of an application whose archive was removed meanwhile
        Archives.directory(hot, Map.of("hotdeploy.record", "gone\tgone.jar\n"));
        Archives.directory(new File(instance, "applications/gone"), Map.of("a.txt", "a"));

        hotDeployer = ServerDeployContext.getInstance().getHotdeployer();
        hotDeployer.start();
    }

    @AfterClass
    public static void stop() {
        hotDeployer.stop();
    }

    @Test
    public void leftoverOfApplicationRemovedWhileDownIsCleanedAtStart() {
        // No waiting here, so the cleanup must already be done when start() returns, not on a
        // later poll.
        assertFalse(new File(instance, "applications/gone").exists());
    }

    @Test
    public void droppedJarDeployedChangedReloadedRemovedUndeployed() throws Exception {
        drop(version("v1"), "calc.jar");
        waitFor(new File(hot, "calc.jar_deployed"));
        // The first drop deploys calc.jar as application calc, and its bean answers v1.
        assertEquals("v1", callVersion());

        drop(version("v2"), "calc.jar");
        // calc.jar_deployed already exists from v1, so no new marker signals the redeploy; the
        // loop polls the bean itself for up to 10 s, and callVersionQuietly turns lookups that
        // fail in between into null.
        long end = System.currentTimeMillis() + 10000;
        while (!"v2".equals(callVersionQuietly()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("v2", callVersion());

        // another archive with the same name is refused; the first keeps running from its files
        drop(Archives.archive(dir.newFile("calc.war"), Map.of("WEB-INF/web.xml", "<web-app/>")), "calc.war");
        // One second is ten check intervals; calc.war would also be application calc, and no
        // marker for it may appear while v2 keeps answering.
        Thread.sleep(1000);
        assertFalse(new File(hot, "calc.war_deployed").exists() || new File(hot, "calc.war_deployFailed").exists());
        assertEquals("v2", callVersion());
        Files.delete(new File(hot, "calc.war").toPath());

        Files.delete(new File(hot, "calc.jar").toPath());
        // Removing the archive undeploys calc: the marker turns to _undeployed, the state becomes
        // UNDEPLOYED, the expanded files go and the JNDI name is unbound.
        waitFor(new File(hot, "calc.jar_undeployed"));
        assertFalse(new File(hot, "calc.jar_deployed").exists());
        assertEquals(ApplicationStateInfo.UNDEPLOYED, AppDeployer.getInstance().getAppStateInfo("calc"));
        assertFalse(new File(instance, "applications/calc").exists());
        try {
            LocalCtxFactory.getLocalContext().lookup("java:global/calc/VersionBean");
            fail("still bound");
        } catch (NameNotFoundException expected) {
        }
    }

    @Test(timeout = 20000)
    public void onlyOnStartupChecksOnceWhileStarting() throws Exception {
        // Placed before the new deployer starts, because with only-on-startup its single check
        // happens then.
        Archives.archive(new File(onStartupOnly.getDirectory(), "once.jar"), Map.of("a.txt", "a"));
        HotDeployer onStartup = new HotDeployer();
        onStartup.setAppDeployer(AppDeployer.getInstance());
        onStartup.setHotdeployConfig(onStartupOnly);
        onStartup.setDeployConfig(ServerDeployContext.getInstance().getDeployConfig());
        onStartup.start();
        // Asserted right after start() with no waiting, so the one check must finish inside
        // start(); the timeout stops the test if start() hangs.
        assertTrue(new File(onStartupOnly.getDirectory(), "once.jar_deployed").exists());
    }

    @Test
    public void brokenArchiveFlaggedAsFailed() throws Exception {
        File broken = dir.newFile("broken.jar");
        Files.write(broken.toPath(), "not a jar".getBytes(StandardCharsets.UTF_8));
        drop(broken, "broken.jar");
        waitFor(new File(hot, "broken.jar_deployFailed"));
        // Bytes that are not a jar: the deployer flags broken.jar as failed and registers no
        // deployment parameters for broken.
        assertNull(AppDeployer.getInstance().getDeploymentParameters("broken"));
    }

    private static File version(String version) throws Exception {
        String cp = Archives.classPath(List.of(), javax.ejb.Stateless.class);
        // Each call compiles interface Version and stateless VersionBean, whose version() returns
        // the given string, into a calc.jar in a fresh folder.
        return Archives.archive(new File(dir.newFolder(), "calc.jar"), Archives.entries("", Archives.compile(dir.getRoot().toPath(), cp,
                "package hot; public interface Version { String version(); }",
                "package hot; @javax.ejb.Stateless public class VersionBean implements Version { public String version() { return \""
                        + version + "\"; } }")));
    }

    /** Moves the file into the hot-deploy directory at once, newer than what is there. */
    private static void drop(File file, String name) throws Exception {
        // Five seconds ahead, so the second calc.jar still counts as changed even when both
        // versions are built within the same second.
        file.setLastModified(System.currentTimeMillis() + 5000);
        // Source and target are both inside the temporary folder, so the atomic move is possible
        // and a poll never sees a half-written archive; REPLACE_EXISTING lets v2 take v1's place.
        Files.move(file.toPath(), new File(hot, name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String callVersion() throws Exception {
        Object bean = LocalCtxFactory.getLocalContext().lookup("java:global/calc/VersionBean");
        // Reflection, since Version is compiled at test time and is not on the test's class path.
        return (String) bean.getClass().getMethod("version").invoke(bean);
    }

    private static String callVersionQuietly() {
        try {
            return callVersion();
        } catch (Exception e) {
            return null;
        }
    }

    private static void waitFor(File flag) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!flag.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Polls every 50 ms for up to 10 s; the failure message names the flag.
        assertTrue(flag + " written", flag.exists());
    }
}
