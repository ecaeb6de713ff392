/*
 * Drives AppDeployer through DeployApplicationHandler and RedeployApplicationHandler, and directly
 * through deployApp with lifecycle listeners, starting from a configuration with no applications.
 * The first test deploys a compiled stateless bean jar and checks its stored locations, its JNDI
 * binding and its behaviour. It then refuses a second deploy under the same name and a plain text
 * file, and sees the new code after a redeploy. The second test records the states a listener
 * receives and the thread's deployment flags while loading, then the flags outside any deployment.
 * Both tests share the AppDeployer singleton; the first undeploys echo at its end.
 */
package com.talvazo.enterprise.appserv.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvazo.enterprise.appserv.deployment.common.ApplicationStateInfo;
import com.talvazo.enterprise.appserv.deployment.common.DeploymentParameters;
import com.talvazo.enterprise.appserv.deployment.common.ModuleType;
import com.talvazo.enterprise.appserv.deployment.common.utils.DeploymentContextUtils;
import com.talvazo.enterprise.appserv.deployment.exception.ApplicationAlreadyExistsException;
import com.talvazo.enterprise.appserv.deployment.exception.DeploymentException;
import com.talvazo.enterprise.appserv.deployment.exception.UnknownModuleTypeException;
import com.talvazo.enterprise.appserv.deployment.handler.DeployApplicationHandler;
import com.talvazo.enterprise.appserv.deployment.handler.DeployOptions;
import com.talvazo.enterprise.appserv.deployment.handler.RedeployApplicationHandler;
import com.talvazo.enterprise.appserv.deployment.manager.ApplicationLifecycleListener;
import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.config.parse.ConfigBeanPath;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.server.ContextHolder;
import com.talvazo.enterprise.server.ServerContext;
import com.talvazo.jndi.LocalCtxFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AppDeployer as the deploy command's handler and the module deployers use it.
 */
public class AppDeployerTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    private static File instance;

    @BeforeClass
    public static void server() throws Exception {
        instance = dir.newFolder("instance");
        // Set before loading so stored ${com.talvazo.instanceRoot} values resolve into the
        // temporary folder.
        System.setProperty("com.talvazo.instanceRoot", instance.getPath());
        File config = dir.newFile("server.config");
        // An empty applications element, so nothing is deployed when the configuration loads.
        Files.write(config.toPath(), "<server><applications/></server>".getBytes(StandardCharsets.UTF_8));
        Server server = (Server) ConfigServiceGlobals.load(config).getLocator().getRootConfigBean("server");
        ContextHolder.serverContext = new ServerContext(server, AppDeployerTest.class.getClassLoader());
    }

    @Test
    public void deployCommandsStoreTheApplicationAndRefuseDuplicateNameAndUnknownType() throws Exception {
        // With "s", the bean returns its argument unchanged.
        File jar = echo("s");
        AppDeployer deployer = AppDeployer.getInstance();

        // An empty result from process means the deploy succeeded.
        assertTrue(new DeployApplicationHandler(options("echo", jar)).process().isEmpty());
        assertEquals(ApplicationStateInfo.STARTED, deployer.getAppStateInfo("echo"));
        Map<String, String> stored = ConfigServiceGlobals.getInstance().getLocator().getAttributes(
                ConfigBeanPath.buildConfigBeanPath("server/applications/ejb-module", "name", "echo"));
        // location is the exploded directory under applications/, and app-location is the
        // archive's copy under archives/; both keep the placeholder.
        assertEquals("${com.talvazo.instanceRoot}/applications/echo", stored.get("location"));
        assertEquals("${com.talvazo.instanceRoot}/archives/echo.jar", stored.get("app-location"));

        try {
            // The handler wraps the duplicate-name failure as the cause of a DeploymentException.
            new DeployApplicationHandler(options("echo", jar)).process();
            fail("name taken");
        } catch (DeploymentException e) {
            assertTrue(e.getCause() instanceof ApplicationAlreadyExistsException);
        }
        // The bean still answers after the refused duplicate, so the failed deploy left the first
        // one running.
        Object echo = LocalCtxFactory.getLocalContext().lookup("java:global/echo/EchoBean");
        assertEquals("hi", echo.getClass().getMethod("echo", String.class).invoke(echo, "hi"));

        DeployOptions redeploy = new DeployOptions();
        redeploy.setName("echo");
        // "s + s" returns the argument twice, so "hi" gives "hihi" only if the redeploy loaded the
        // new classes.
        redeploy.setFile(echo("s + s"));
        redeploy.setDescription("twice");
        // Only name, file and description are given for the redeploy.
        new RedeployApplicationHandler(redeploy).process();
        echo = LocalCtxFactory.getLocalContext().lookup("java:global/echo/EchoBean");
        assertEquals("hihi", echo.getClass().getMethod("echo", String.class).invoke(echo, "hi"));
        assertEquals("twice", ConfigServiceGlobals.getInstance().getLocator().getAttributes(
                ConfigBeanPath.buildConfigBeanPath("server/applications/ejb-module", "name", "echo")).get("description"));

        // An empty text file, which is not any module type.
        File notes = dir.newFile("notes.txt");
        try {
            new DeployApplicationHandler(options("notes", notes)).process();
            fail("not a module");
        } catch (DeploymentException e) {
            assertTrue(e.getCause() instanceof UnknownModuleTypeException);
        }
        // The refused deploy left no parameters and no exploded directory behind.
        assertNull(deployer.getDeploymentParameters("notes"));
        assertFalse(new File(instance, "applications/notes").exists());
        // Undeployed so echo does not stay in the shared singleton.
        deployer.undeploy("echo");
    }

    @Test
    public void lifecycleListenersSeeTheLoadingApplicationsFlags() throws Exception {
        DeploymentParameters params = new DeploymentParameters();
        params.setName("flags");
        params.setModuleType(ModuleType.LIBRARY);
        params.setLocation(dir.newFolder("flags"));
        // A library module deployed from a folder as a directory deployment, with XML validation
        // on and JPA enabled through a property.
        params.setIsDirectoryDeployed(true);
        params.setValidateXml(true);
        params.setProperty(DeploymentContextUtils.ENABLE_JPA_PROPERTY_NAME, "true");
        final List<Object> seen = new ArrayList<Object>();
        // Records each target state. During LOADING it also reads the flags for the deployment on
        // this thread, where an unknown property yields the default given.
        ApplicationLifecycleListener listener = event -> {
            seen.add(event.getTo());
            if (event.getTo().name().equals("LOADING")) {
                seen.add(DeploymentContextUtils.isEnableJpa());
                seen.add(DeploymentContextUtils.isEnableCdi());
                seen.add(DeploymentContextUtils.isValidateXml());
                seen.add(DeploymentContextUtils.getDeploymentProperty("missing", "default"));
            }
        };
        AppDeployer deployer = AppDeployer.getInstance();
        // The listener list is passed with the deploy, and undeploy below still reports to it.
        deployer.deployApp(params, List.of(listener));
        deployer.undeploy("flags");

        // While loading, JPA and XML validation follow the parameters and CDI reads false.
        // Undeploy then adds UNLOADING, UNLOADED and UNDEPLOYED after LOADED.
        assertEquals("[LOADING, true, false, true, default, LOADED, UNLOADING, UNLOADED, UNDEPLOYED]", seen.toString());
        // With no deployment on the thread, the flags read CDI true and validation false.
        assertTrue("no deployment on the thread", DeploymentContextUtils.isEnableCdi());
        assertFalse(DeploymentContextUtils.isValidateXml());
    }

    private static File echo(String result) throws Exception {
        // Compiles against the jar or folder that holds javax.ejb.Stateless.
        String cp = Archives.classPath(List.of(), javax.ejb.Stateless.class);
        // The prefix "" puts classes at the jar's root, and the new folder gives every echo.jar
        // its own path.
        return Archives.archive(new File(dir.newFolder(), "echo.jar"), Archives.entries("", Archives.compile(dir.getRoot().toPath(), cp,
                "package echo; public interface Echo { String echo(String s); }",
                "package echo; @javax.ejb.Stateless public class EchoBean implements Echo { public String echo(String s) { return "
                        + result + "; } }")));
    }

    /**
     * Fixed options for a plain enabled deploy with deploy order 100.
     */
    private static DeployOptions options(String name, File file) {
        DeployOptions options = new DeployOptions();
        options.setName(name);
        options.setFile(file);
        options.setEnabled(true);
        options.setDelegate(false);
        options.setDeployOrder(100);
        options.setJspPrecompile(false);
        options.setHighAvailability(false);
        return options;
    }
}
