/*
 * Runs delete --session-manager through AdminCommandRunner.answer against a configuration loaded
 * from a temporary file. In that file, managers are used by a web module, by two javaee
 * applications, by an EAR deployed in the test and by hot deploy. A single command naming five
 * managers must refuse every manager in use, give one line per manager, and delete nothing, even
 * the unused 'spare'. A second command then deletes 'spare' alone, and repeating it reports the
 * name as unknown. count reads the live configuration after each step.
 */
package com.talvazo.enterprise.admin.command.config;

import static org.junit.Assert.assertEquals;

import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.command.api.AdminCommandRunner;
import com.talvazo.enterprise.config.parse.ConfigBeanPath;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.server.ContextHolder;
import com.talvazo.enterprise.server.ServerContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * delete --session-manager typed at the server console, on a configuration without an auto-deploy
 * element (hot deploy then uses "default").
 */
public class DeleteSessionManagerCommandTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void refusesManagersInUseNamingTheirUsersAndDeletesUnusedOnes() throws Exception {
        // Points the instance root at a fresh temporary folder before the configuration is loaded
        // and the EAR is deployed.
        System.setProperty("com.talvazo.instanceRoot", dir.newFolder("instance").getPath());
        File config = dir.newFile("server.config");
        // Five managers, where only 'ejb' has a class-name. w1 uses 'web', and both e1 and e2 use
        // 'ee'.
        Files.write(config.toPath(), ("<server><web-container><virtual-server id='server'/><session-managers>"
                + "<session-manager name='default'/><session-manager name='spare'/><session-manager name='web'/>"
                + "<session-manager name='ee'/><session-manager name='ejb' class-name='com.talvazo.web.sm.manager.redis.RedisSessionManager'/>"
                + "</session-managers></web-container><applications>"
                + "<web-module name='w1' session-manager='web' location='/nowhere'/>"
                + "<javaee-application name='e1' session-manager='ee' location='/nowhere'/>"
                + "<javaee-application name='e2' session-manager='ee' location='/nowhere'/>"
                + "</applications></server>").getBytes(StandardCharsets.UTF_8));
        // Publishes the loaded server bean through the static ContextHolder field.
        Server server = (Server) ConfigServiceGlobals.load(config).getLocator().getRootConfigBean("server");
        ContextHolder.serverContext = new ServerContext(server, getClass().getClassLoader());
        // The smallest EAR: only an empty application.xml.
        File ear = new File(dir.getRoot(), "shop.ear");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ear))) {
            zip.putNextEntry(new ZipEntry("META-INF/application.xml"));
            zip.write("<application/>".getBytes(StandardCharsets.UTF_8));
        }
        // No input or output stream; answer returns each reply as a string instead.
        AdminCommandRunner runner = new AdminCommandRunner(null, null);
        // ejbSessionManager=ejb ties shop's EJB side to 'ejb'. Below, shop appears as a javaee
        // application under 'default' and as an application under 'ejb'.
        assertEquals("Deploy application 'shop' successfully.",
                runner.answer("deploy --name shop --properties ejbSessionManager=ejb " + ear));

        // Only the first line carries "Error: ". Managers are reported in the order given, whether
        // separated by commas or spaces. Several users of one manager are joined with a comma
        // (e1,e2), and 'default' is reported once for auto deploy and once for shop. 'spare' has
        // no user, so it has no line.
        assertEquals(String.join(System.lineSeparator(), "Error: Session manager 'default' is used by auto deploy.",
                "Session manager 'default' is used by javaee application 'shop'.",
                "Session manager 'web' is used by web application 'w1'.",
                "Session manager 'ee' is used by javaee application 'e1,e2'.",
                "Session manager 'ejb' is used by application 'shop'."),
                runner.answer("delete --session-manager default,spare web ee ejb"));
        // Still five: the refusal above deleted nothing, not even the unused 'spare'.
        assertEquals(5, count());

        assertEquals("Command 'delete --session-manager' executed successfully.", runner.answer("delete --session-manager spare"));
        assertEquals(4, count());
        // Once deleted, the same name is reported as unknown.
        assertEquals("Error: There is no session-manager with name 'spare'.", runner.answer("delete --session-manager spare"));
    }

    /**
     * Counts the session-manager elements in the configuration currently held by the global
     * locator.
     */
    private static int count() {
        return ConfigServiceGlobals.getInstance().getLocator().getAllAttributes(ConfigBeanPath.buildConfigBeanPath(
                "server/web-container/session-managers/session-manager")).size();
    }
}
