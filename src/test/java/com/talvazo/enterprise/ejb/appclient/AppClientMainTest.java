/*
 * Starts the remote test server, compiles a small client (Main and Login) with the system
 * compiler, packs it into client jars, then runs AppClientMain in child JVMs and checks their
 * output. start() writes the shared client config pointing at the server's TCP port and builds
 * client.jar and login.jar; stop() stops the server. Tests that launch a client go through run(),
 * which starts java with this test's class path. assertFails calls AppClientMain.main in this JVM
 * and expects an AppClientException with a given message. abortAfterCommitUndoesTheLogin drives
 * ClientLoginModule directly against the running server.
 */
package com.talvazo.enterprise.ejb.appclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvazo.enterprise.ejb.client.ClientIdentityPrincipal;
import com.talvazo.enterprise.ejb.client.ClientLoginModule;
import com.talvazo.enterprise.ejb.core.security.SecurityLoginException;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.SecurityService;
import com.talvazo.enterprise.server.PEMain;
import com.talvazo.enterprise.web.PEWebContainer;
import com.talvazo.jndi.RemoteCtxFactory;
import com.talvazo.jndi.RemoteTestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application client against a server started here (the remote tests' beans): each client
 * runs in its own JVM, as from the command line, on client jars built here.
 */
public class AppClientMainTest {

    /**
     * The container injects the static fields: calc and greeters as remote beans, and factor from
     * the env-entry. init() must run before main for the output to start with ready. The line
     * carries args[0] plus factor, the env-entry looked up again through JNDI, the greeting for
     * args[1] and the caller's identity from whoAmI.
     */
    private static final String MAIN = "package demo;\n"
        + "import com.talvazo.enterprise.ejb.core.TestBeans;\n"
        + "public class Main {\n"
        + "  @javax.ejb.EJB static TestBeans.Calculator calc;\n"
        + "  @javax.ejb.EJB static TestBeans.GreeterHome greeters;\n"
        + "  @javax.annotation.Resource(name = \"factor\") static Integer factor;\n"
        + "  static String state = \"new\";\n"
        + "  @javax.annotation.PostConstruct static void init() { state = \"ready\"; }\n"
        + "  public static void main(String[] args) throws Exception {\n"
        + "    Object env = new javax.naming.InitialContext().lookup(\"java:comp/env/factor\");\n"
        + "    System.out.println(state + \" sum=\" + calc.add(Integer.parseInt(args[0]), factor) + \" env=\" + env\n"
        + "      + \" \" + greeters.create(args[1]).greet() + \" user=\" + calc.whoAmI());\n"
        + "  }\n"
        + "}\n";

    /**
     * Answers the name callback with admin and the password callback with the demo.password system
     * property, so each run picks a right or a wrong password; it expects the callbacks in the
     * order name, then password.
     */
    private static final String LOGIN = "package demo;\n"
        + "import javax.security.auth.callback.*;\n"
        + "public class Login implements CallbackHandler {\n"
        + "  public void handle(Callback[] callbacks) {\n"
        + "    ((NameCallback) callbacks[0]).setName(\"admin\");\n"
        + "    ((PasswordCallback) callbacks[1]).setPassword(System.getProperty(\"demo.password\").toCharArray());\n"
        + "  }\n"
        + "}\n";

    /**
     * Both descriptors carry factor=10, so each expected sum is the first argument plus 10, e.g.
     * "1" gives 11.
     */
    private static final String ENV_ENTRY = "<env-entry><env-entry-name>factor</env-entry-name>"
        + "<env-entry-type>java.lang.Integer</env-entry-type><env-entry-value>10</env-entry-value></env-entry>";

    private static PEWebContainer server;
    private static Path dir;
    private static String config;
    private static String clientJar;
    private static String loginJar;

    @BeforeClass
    public static void start() throws Exception {
        server = RemoteTestServer.start();
        dir = Files.createTempDirectory("appclient");
        // A single target server on loopback at the test server's TCP port over sparkTCP, written
        // once and shared by every test.
        config = write("appclient.config", "<client-container><target-server name='s' address='127.0.0.1' port='"
            + RemoteTestServer.tcpPort + "' protocol='sparkTCP'/></client-container>");
        Path src = dir.resolve("src/demo");
        Files.createDirectories(src);
        Files.write(src.resolve("Main.java"), MAIN.getBytes(StandardCharsets.UTF_8));
        Files.write(src.resolve("Login.java"), LOGIN.getBytes(StandardCharsets.UTF_8));
        Path classes = dir.resolve("classes");
        // Compiled against this test's class path so TestBeans and the javax annotations resolve;
        // -proc:none keeps annotation processors out, and a non-zero exit fails the setup.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d", classes.toString(),
            "-cp", classPath(), src.resolve("Main.java").toString(), src.resolve("Login.java").toString()));
        // Both jars hold the same classes and Main-Class, but only login.jar's descriptor names
        // demo.Login as callback handler.
        clientJar = jar("client.jar", "demo.Main", null, classes, "<application-client>" + ENV_ENTRY + "</application-client>");
        loginJar = jar("login.jar", "demo.Main", null, classes,
            "<application-client>" + ENV_ENTRY + "<callback-handler>demo.Login</callback-handler></application-client>");
    }

    @AfterClass
    public static void stop() {
        PEMain.stop(server);
    }

    @Test
    public void clientGetsItsBeansAndEnvEntryAndArguments() throws Exception {
        // With no callback handler there is no login, so whoAmI reports ANONYMOUS; 1 + 10 gives
        // sum=11.
        assertTrue(run(null, "-client", clientJar, "-configxml", config, "1", "Ann")
            .contains("ready sum=11 env=10 Hello Ann user=ANONYMOUS"));
    }

    @Test
    public void callbackHandlerLogsInAndAWrongPasswordFails() throws Exception {
        // The right password logs in as admin; 2 + 10 gives sum=12.
        assertTrue(run("-Ddemo.password=admin", "-client", loginJar, "-configxml", config, "2", "Bob")
            .contains("ready sum=12 env=10 Hello Bob user=admin"));
        String failed = run("-Ddemo.password=wrong", "-client", loginJar, "-configxml", config, "2", "Bob");
        assertTrue(failed, failed.contains("javax.security.auth.login.LoginException"));
        // run merges stderr into the output, so the LoginException appears there, and Main never
        // printed its line.
        assertFalse(failed, failed.contains("sum="));
    }

    @Test
    public void abortAfterCommitUndoesTheLogin() throws Exception {
        Subject subject = new Subject();
        Map<String, String> options = new HashMap<String, String>();
        options.put(ClientLoginModule.AUTH_FACTORY_INITIAL, RemoteCtxFactory.class.getName());
        options.put(ClientLoginModule.AUTH_SERVER_URI, "sparkTCP://127.0.0.1:" + RemoteTestServer.tcpPort);
        ClientLoginModule module = new ClientLoginModule();
        // Options and handler are given as a login context would give them; the handler answers
        // admin/admin.
        module.initialize(subject, callbacks -> {
            ((NameCallback) callbacks[0]).setName("admin");
            ((PasswordCallback) callbacks[1]).setPassword("admin".toCharArray());
        }, new HashMap<String, Object>(), options);
        assertTrue(module.login() && module.commit());
        // After commit the subject holds a ClientIdentityPrincipal whose identity is the token
        // checked against the server below.
        Object token = subject.getPrincipals(ClientIdentityPrincipal.class).iterator().next().getIdentity();
        // another module of the login configuration failed, so the login context aborts
        module.abort();
        // Abort after a successful commit must remove the principals and make the server refuse
        // the token with SecurityLoginException.
        assertTrue(subject.getPrincipals().isEmpty());
        try {
            SystemInstance.get().getComponent(SecurityService.class).associate(token);
            fail("token still valid after abort");
        } catch (SecurityLoginException expected) {
        }
    }

    @Test
    public void nameSelectsAJarOfTheGroup() throws Exception {
        // No classes, no descriptor and no Main-Class: only a group attribute listing other.jar
        // and client.jar.
        String group = jar("group.jar", null, "other.jar, client.jar", null, null);
        // -name picks client.jar from the group; 3 + 10 gives sum=13.
        assertTrue(run(null, "-client", group, "-name", "client.jar", "-configxml", config, "3", "Cy")
            .contains("ready sum=13 env=10 Hello Cy user=ANONYMOUS"));
        // A name outside the group fails, and the message lists the group as written in the
        // manifest.
        assertFails("The client group [other.jar, client.jar] has no login.jar!", "-client", group, "-name", "login.jar");
    }

    @Test
    public void javaAgentStartRunsTheSameClient() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The agent jar is empty apart from a manifest naming AccAgent as Premain-Class.
        manifest.getMainAttributes().putValue("Premain-Class", "com.talvazo.enterprise.ejb.appclient.agent.AccAgent");
        File agent = dir.resolve("agent.jar").toFile();
        new JarOutputStream(Files.newOutputStream(agent.toPath()), manifest).close();
        // AppClientMain stays the main class but gets only the client's own arguments 4 and Di;
        // -client and -configxml come through the agent argument as name=value pairs joined by
        // commas; 4 + 10 gives sum=14.
        assertTrue(run("-javaagent:" + agent + "=-client=" + clientJar + ",-configxml=" + config, "4", "Di")
            .contains("ready sum=14 env=10 Hello Di user=ANONYMOUS"));
    }

    @Test
    public void missingClientMissingJarAndNoTargetServerFail() throws Exception {
        // Checked in this JVM: no -client at all, a jar path that does not exist, and a config
        // with no target-server.
        assertFails("No -client option!", "1");
        assertFails("The client jar " + dir.resolve("none.jar") + " does not exist!", "-client", dir.resolve("none.jar").toString());
        assertFails("Should provide at least one target server!", "-client", clientJar, "-configxml",
            write("empty.config", "<client-container/>"));
    }

    private static void assertFails(String message, String... args) {
        try {
            // Returning normally counts as a failure, just like an AppClientException with another
            // message.
            AppClientMain.main(args);
            fail("launched");
        } catch (AppClientException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static String classPath() {
        // Surefire's property when the tests run under it, otherwise this JVM's own class path.
        return System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    }

    private static String write(String name, String text) throws Exception {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** A jar with that Main-Class and client group, the classes and the application-client.xml given. */
    private static String jar(String name, String mainClass, String group, Path classes, String descriptor) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Only when given: the group jar has no Main-Class.
        if (mainClass != null) {
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        }
        if (group != null) {
            // The group is written under ClientModuleUtils.APPCLIENT_GROUP, the attribute that
            // -name reads.
            manifest.getMainAttributes().putValue(ClientModuleUtils.APPCLIENT_GROUP, group);
        }
        Path jar = dir.resolve(name);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            if (classes != null) {
                try (Stream<Path> files = Files.walk(classes)) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        // Entry names are paths relative to the classes folder with '/'
                        // separators, whatever the platform's separator is.
                        out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                        out.write(Files.readAllBytes(file));
                    }
                }
            }
            if (descriptor != null) {
                // The descriptor goes at META-INF/application-client.xml.
                out.putNextEntry(new JarEntry("META-INF/application-client.xml"));
                out.write(descriptor.getBytes(StandardCharsets.UTF_8));
            }
        }
        return jar.toString();
    }

    /** Runs AppClientMain in a new JVM (a JVM option first, when given); its output. */
    private static String run(String jvmOption, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-exports", "java.base/sun.net.util=ALL-UNNAMED"));
        if (jvmOption != null) {
            command.add(jvmOption);
        }
        command.addAll(Arrays.asList("-cp", classPath(), AppClientMain.class.getName()));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so stack traces and exception messages end up in the
        // returned text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child never blocks on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A child still running after 60 s fails the test, with its output as the message.
        assertTrue(output, process.waitFor(60, TimeUnit.SECONDS));
        return output;
    }
}
