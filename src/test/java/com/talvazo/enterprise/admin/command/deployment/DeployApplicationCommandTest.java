/*
 * Tests the deploy console command on resource adapter archives written by rar, against one
 * configuration loaded once before all tests. That configuration already declares a web module at
 * /shop with an empty version. Results are read back as connector-module and resource-adapter
 * entries through the global ConfigBeanLocator. The tests check that a redeploy keeps the options
 * not given again, and that every refused command leaves the configuration file's bytes and the
 * AppDeployer registry unchanged. The runner, the configuration and the AppDeployer singleton are
 * shared across tests, so each test uses its own application names (ra, rb, rc, rd).
 */
package com.talvazo.enterprise.admin.command.deployment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvazo.enterprise.appserv.deployment.AppDeployer;
import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.command.api.AdminCommandRunner;
import com.talvazo.enterprise.config.parse.ConfigBeanLocator;
import com.talvazo.enterprise.config.parse.ConfigBeanPath;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.server.ContextHolder;
import com.talvazo.enterprise.server.ServerContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The deploy command typed at the server console, on a connector (a rar needs no compiling).
 */
public class DeployApplicationCommandTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * The instance root; its upload folder holds the archive that the console command names
     * without a path.
     */
    private static File instance;
    /**
     * Kept so the mistakes test can compare the file's bytes before and after.
     */
    private static File config;
    /**
     * Shared runner without streams; answer returns the reply text.
     */
    private static final AdminCommandRunner runner = new AdminCommandRunner(null, null);

    @BeforeClass
    public static void server() throws Exception {
        instance = dir.newFolder("instance");
        // Set before loading so stored ${com.talvazo.instanceRoot} values resolve into the
        // temporary folder.
        System.setProperty("com.talvazo.instanceRoot", instance.getPath());
        config = dir.newFile("server.config");
        // The web module at /shop with version '' is what the context-root conflicts in the
        // mistakes test collide with.
        Files.write(config.toPath(), ("<server><web-container><virtual-server id='server'/><session-managers>"
                + "<session-manager name='default'/></session-managers></web-container><applications>"
                + "<web-module context-root='/shop' version='' virtual-server='server' location='/nowhere'/>"
                + "</applications></server>").getBytes(StandardCharsets.UTF_8));
        Server server = (Server) ConfigServiceGlobals.load(config).getLocator().getRootConfigBean("server");
        ContextHolder.serverContext = new ServerContext(server, DeployApplicationCommandTest.class.getClassLoader());
    }

    @Test
    public void deployTypedAtTheConsoleStoresConnectorAndItsResourceAdapter() throws Exception {
        // The command below names only ra.rar and still succeeds, so a bare file name is found
        // under upload.
        rar(new File(instance, "upload/ra.rar"), "db1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // run reads commands line by line from the stream. The input starts with an empty line,
        // and uses both --opt=value and --opt value forms.
        new AdminCommandRunner(new ByteArrayInputStream("\ndeploy --name ra --deploy-order=7 --thread-pool tp1 ra.rar\n"
                .getBytes(StandardCharsets.UTF_8)), new PrintStream(out, true)).run();

        // The output holds exactly one reply line, so the empty input line printed nothing.
        assertEquals("Deploy application 'ra' successfully." + System.lineSeparator(), out.toString());
        Map<String, String> module = locator().getAttributes(path("server/applications/connector-module", "name", "ra"));
        assertEquals("7", module.get("deploy-order"));
        // The archive is copied into archives/ and stored with the instance-root placeholder, not
        // as an absolute path.
        assertEquals("${com.talvazo.instanceRoot}/archives/ra.rar", module.get("app-location"));
        ConfigBeanPath adapter = path("server/jca-connector/resource-adapter", "resource-adapter-name", "ra");
        // Taken from resourceadapter-class in ra.xml.
        assertEquals("demo.Adapter", locator().getAttributes(adapter).get("resource-adapter-definition-name"));
        assertEquals("tp1", locator().getAttributes(adapter).get("thread-pool"));
        // Only host is stored; the config-property named empty, which has no value, is not.
        assertEquals(Map.of("host", "db1"), locator().getProperties(adapter));
    }

    @Test
    public void redeployKeepsTheSettingsNotGivenAndMayGoWithoutFile() throws Exception {
        // rar returns its file, so the path can be appended straight to the command.
        assertEquals("Deploy application 'rb' successfully.", runner.answer(
                "deploy --name rb --deploy-order 8 --thread-pool tp2 " + rar(dir.newFile("rb.rar"), "db1")));
        // The redeploy gives a new archive and a description, but neither deploy order nor thread
        // pool.
        assertEquals("Deploy application 'rb' successfully.", runner.answer(
                "deploy --redeploy --name rb --description \"second one\" " + rar(dir.newFile("rb2.rar"), "db2")));

        ConfigBeanPath module = path("server/applications/connector-module", "name", "rb");
        // Kept from the first deploy because the redeploy did not give it.
        assertEquals("8", locator().getAttributes(module).get("deploy-order"));
        assertEquals("second one", locator().getAttributes(module).get("description"));
        ConfigBeanPath adapter = path("server/jca-connector/resource-adapter", "resource-adapter-name", "rb");
        assertEquals("tp2", locator().getAttributes(adapter).get("thread-pool"));
        // The property now comes from the second archive's ra.xml.
        assertEquals(Map.of("host", "db2"), locator().getProperties(adapter));

        // A redeploy with no file and only --enabled=false gets a different reply.
        assertEquals("Application 'rb' is stopped.", runner.answer("deploy --redeploy --name rb --enabled=false"));
        assertEquals("false", locator().getAttributes(module).get("enabled"));
        // The kept deploy order also reaches AppDeployer's runtime parameters, not only the
        // configuration.
        assertEquals(8, (int) AppDeployer.getInstance().getDeploymentParameters("rb").getDeployOrder());
    }

    @Test
    public void mistakesAreReportedAndChangeNothing() throws Exception {
        File rar = rar(dir.newFile("rc.rar"), "db1");
        // rc exists first so the duplicate-name and redeploy rows have a target; this reply is not
        // checked.
        runner.answer("deploy --name rc " + rar);
        // Snapshot compared byte for byte at the end to prove nothing was written.
        byte[] before = Files.readAllBytes(config.toPath());
        // Each row holds a command and the message expected after "Error: ". The bare --version=
        // gives the empty version that conflicts with /shop, and rd was never deployed, so
        // redeploying it is refused.
        String[][] mistakes = {
            {"deploy " + rar, "Option --name is required for command 'deploy'."},
            {"deploy --name rc " + rar, "Application 'rc' already exists."},
            {"deploy --name rd " + new File(dir.getRoot(), "none.rar"), new File(dir.getRoot(), "none.rar") + " does not exist."},
            {"deploy --name rd --session-manager sm9 " + rar, "Session manager 'sm9' does not exist."},
            {"deploy --name rd --context-root shop " + rar, "ContextRoot '/shop' and Version '' already exist."},
            {"deploy --redeploy --name rc --context-root /shop --version= --virtual-server server", "ContextRoot '/shop' and Version '' already exist."},
            {"deploy --redeploy --name rd", "The application name should be the same as before when redeploying."},
            {"deploy --name rd --enabled=maybe " + rar, "Option --enabled takes true or false, not 'maybe'."},
        };
        for (String[] mistake : mistakes) {
            // The command is the assertion message, so a failure names its row.
            assertEquals(mistake[0], "Error: " + mistake[1], runner.answer(mistake[0]));
        }
        File damaged = dir.newFile("damaged.jar");
        // The first 100 bytes of a valid archive make a truncated zip.
        Files.write(damaged.toPath(), Arrays.copyOf(Files.readAllBytes(rar.toPath()), 100));
        assertTrue(runner.answer("deploy --name rd --deploy-library " + damaged).startsWith("Error: "));
        // A failed deploy must not remove the file the user passed in.
        assertTrue("the user's damaged library kept", damaged.exists());
        assertArrayEquals(before, Files.readAllBytes(config.toPath()));
        // No refused command registered rd.
        assertEquals(null, AppDeployer.getInstance().getDeploymentParameters("rd"));
    }

    private static ConfigBeanLocator locator() {
        return ConfigServiceGlobals.getInstance().getLocator();
    }

    /**
     * The key and value select the element whose attribute key has that value.
     */
    private static ConfigBeanPath path(String path, String key, String value) {
        return ConfigBeanPath.buildConfigBeanPath(path, key, value);
    }

    /** A connector whose ra.xml has the config properties host and an empty one. */
    static File rar(File file, String host) throws Exception {
        // Needed for the upload folder, which does not exist before the first call.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("META-INF/ra.xml"));
            // host gets the given value, and the property named empty has no value element.
            zip.write(("<connector><resourceadapter><resourceadapter-class>demo.Adapter</resourceadapter-class>"
                    + "<config-property><config-property-name>host</config-property-name><config-property-value>" + host
                    + "</config-property-value></config-property><config-property><config-property-name>empty</config-property-name>"
                    + "</config-property></resourceadapter></connector>").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
