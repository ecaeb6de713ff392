/*
 * Starts the whole server with PEMain.start on a configuration that lists six applications built
 * by the test. It then checks each application's state, the order of the deploy managers, the
 * removal of a leftover applications folder, a bean call through JNDI, and HTTP requests to two
 * servlets that call beans. After PEMain.stop it checks that the EAR is stopped and both beans are
 * unbound. Archives compiles every part against the servlet, JNDI, EJB and annotation APIs. api is
 * compiled first because calc and the web servlet are compiled against it. Both listener ports
 * come from freePort.
 */
package com.talvazo.enterprise.appserv.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvazo.enterprise.appserv.deployment.common.ApplicationStateInfo;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.server.PEMain;
import com.talvazo.enterprise.web.PEWebContainer;
import com.talvazo.jndi.LocalCtxFactory;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.servlet.http.HttpServlet;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The applications of the configuration deployed when the server starts, in order, and unloaded
 * when it stops: two libraries, an EJB jar whose bean implements the first one's interface, a war
 * whose servlet calls that bean, an EAR of an EJB jar, a war and a lib/ jar, and an EJB module that
 * fails to start.
 */
public class DeploymentServiceTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * Format arguments in order: package, URL pattern, bean type twice (declaration and cast),
     * JNDI name, and the expression printed. A NamingException is rethrown as IOException, since
     * doGet may only throw that.
     */
    private static final String SERVLET = "package %s; @javax.servlet.annotation.WebServlet(\"/%s\") public class S extends javax.servlet.http.HttpServlet {"
            + " protected void doGet(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws java.io.IOException {"
            + " try { %s b = (%s) com.talvazo.jndi.LocalCtxFactory.getLocalContext().lookup(\"%s\"); r.getWriter().print(%s); }"
            + " catch (javax.naming.NamingException e) { throw new java.io.IOException(e); } } }";

    @Test
    public void configuredApplicationsDeployedAtStartInOrderAndUnloadedAtStop() throws Exception {
        Path root = dir.getRoot().toPath();
        File in = dir.newFolder("in");
        // The API jars the generated servlets and beans compile against.
        String cp = Archives.classPath(List.of(), HttpServlet.class, LocalCtxFactory.class, javax.ejb.Stateless.class,
                javax.annotation.PostConstruct.class);
        // Compiled alone; its classes folder is added to the class path of later sources as
        // withApi.
        Path api = Archives.compile(root, cp, "package api; public interface Adder { int add(int a, int b); }");
        Archives.archive(new File(in, "api.jar"), Archives.entries("", api));
        String withApi = cp + File.pathSeparator + api;
        // A negative a makes the bean throw, which is used below to check how the exception
        // reaches the caller.
        Archives.archive(new File(in, "calc.jar"), Archives.entries("", Archives.compile(root, withApi,
                "package calc; @javax.ejb.Stateless public class AdderBean implements api.Adder { public int add(int a, int b) {"
                        + " if (a < 0) { throw new IllegalArgumentException(\"negative\"); } return a + b; } }")));
        // broken is an exploded folder whose startup singleton throws in PostConstruct, so the
        // module fails to start.
        Archives.directory(new File(in, "broken"), Archives.entries("", Archives.compile(root, cp,
                "package broken; public interface Api { void run(); }",
                "package broken; @javax.ejb.Singleton @javax.ejb.Startup public class FailingBean implements Api {"
                        + " @javax.annotation.PostConstruct public void init() { throw new IllegalStateException(\"cannot start\"); }"
                        + " public void run() { } }")));
        // A war as a folder with classes under WEB-INF/classes/. Its servlet looks up calc's bean
        // and prints a + b.
        Archives.directory(new File(in, "web"), Archives.entries("WEB-INF/classes/", Archives.compile(root, withApi,
                String.format(SERVLET, "web", "add", "api.Adder", "api.Adder", "java:global/calc/AdderBean",
                        "b.add(Integer.parseInt(q.getParameter(\"a\")), Integer.parseInt(q.getParameter(\"b\")))"))));

        // Tax adds 2, so PriceBean returns 40 + 2 = 42. The util classes reach the EAR only as
        // lib/shop-util.jar.
        Path util = Archives.compile(root, cp, "package shop.util; public class Tax { public static int of(int p) { return p + 2; } }");
        Path ejb = Archives.compile(root, cp + File.pathSeparator + util,
                "package shop; public interface Price { int price(); }",
                "package shop; @javax.ejb.Stateless public class PriceBean implements Price { public int price() { return shop.util.Tax.of(40); } }");
        // The servlet is compiled against the bean's interface and looks the bean up under the EAR
        // name shop and module name shop-ejb.
        Path web = Archives.compile(root, cp + File.pathSeparator + ejb,
                String.format(SERVLET, "shop.web", "price", "shop.Price", "shop.Price", "java:global/shop/shop-ejb/PriceBean", "b.price()"));
        // Each value holds an archive's bytes, written to a scratch file and read back; the
        // LinkedHashMap keeps the entry order.
        Map<String, Object> ear = new LinkedHashMap<String, Object>();
        ear.put("shop-ejb.jar", Files.readAllBytes(Archives.archive(new File(in, "e.jar"), Archives.entries("", ejb)).toPath()));
        ear.put("shop-web.war", Files.readAllBytes(Archives.archive(new File(in, "w.war"), Archives.entries("WEB-INF/classes/", web)).toPath()));
        ear.put("lib/shop-util.jar", Files.readAllBytes(Archives.archive(new File(in, "u.jar"), Archives.entries("", util)).toPath()));
        Archives.archive(new File(in, "shop.ear"), ear);
        // A folder library that holds only a text file.
        Archives.directory(new File(in, "extra"), Map.of("extra.txt", "extra"));
        // A folder under instance/applications that is not in the configuration; the server is
        // expected to remove it at start.
        File residue = dir.newFolder("instance", "applications", "old");

        // A free port found by binding port 0; the spark listener gets a second one below.
        int httpPort = freePort();
        String apps = "${com.talvazo.instanceRoot}/applications/";
        File config = dir.newFile("server.config");
        // Auto deploy and the HTTP channel are off. calc, shop and api are stored under
        // applications/ with app-location naming their archive, while broken, web and extra run
        // from their folders. Deploy orders are 1 for broken, 200 for api and 300 for extra, and
        // none is given for the rest.
        Files.write(config.toPath(), ("<server><web-container>"
                + "<http-listener name='http-listener-1' address='127.0.0.1' port='" + httpPort + "'/>"
                + "<virtual-server id='server'/><auto-deploy enabled='false'/></web-container>"
                + "<ejb-container http-channel-enabled='false'><spark-service><spark-thread-pool/>"
                + "<spark-listener address='127.0.0.1' port='" + freePort() + "'/><spark-nio-endpoint/></spark-service></ejb-container>"
                + "<applications>"
                + "<ejb-module name='calc' location='" + apps + "calc' app-location='" + in + "/calc.jar'/>"
                + "<ejb-module name='broken' deploy-order='1' location='" + in + "/broken'/>"
                + "<web-module name='web' location='" + in + "/web' context-root='web' virtual-server='server'/>"
                + "<javaee-application name='shop' location='" + apps + "shop' app-location='" + in + "/shop.ear'/>"
                + "<library-module name='api' deploy-order='200' location='" + apps + "api' app-location='" + in + "/api.jar'/>"
                + "<library-module name='extra' deploy-order='300' location='" + in + "/extra'/>"
                + "</applications></server>").getBytes(StandardCharsets.UTF_8));
        // The working directory serves as the install root; console output and errors stay
        // unredirected.
        System.setProperty("com.talvazo.installRoot", new File(".").getAbsolutePath());
        System.setProperty("com.talvazo.instanceRoot", new File(dir.getRoot(), "instance").getPath());
        System.setProperty("com.talvazo.enterprise.log.outAndErrNotRedirect", "true");
        // The configuration is loaded globally before the server starts.
        ConfigServiceGlobals.load(config);

        PEWebContainer container = PEMain.start();
        AppDeployer deployer = AppDeployer.getInstance();
        Context ctx = LocalCtxFactory.getLocalContext();
        try {
            // the library is deployed before the jar whose bean implements its interface
            for (String name : new String[] {"api", "calc", "web", "shop"}) {
                // The name is the assertion message, so a failure names the application.
                assertEquals(name, ApplicationStateInfo.STARTED, deployer.getAppStateInfo(name));
            }
            // broken failing to start does not stop the other applications from starting.
            assertEquals(ApplicationStateInfo.START_FAILED, deployer.getAppStateInfo("broken"));
            // Position in the key order of the registered deploy managers shows deploy order; api
            // (200) must come before extra (300).
            List<String> order = new ArrayList<String>(ServerDeployContext.getInstance().getAllDeployManagers().keySet());
            assertTrue("libraries in their deploy order", order.indexOf("api") < order.indexOf("extra"));
            assertFalse("residue of an earlier run removed", residue.exists());

            Object adder = ctx.lookup("java:global/calc/AdderBean");
            // Called through reflection because api.Adder exists only in the generated classes,
            // not on the test's own class path.
            assertEquals(5, adder.getClass().getMethod("add", int.class, int.class).invoke(adder, 2, 3));
            try {
                // a = -1 makes the bean throw. The container turns that into an EJBException, and
                // Method.invoke wraps it in an InvocationTargetException.
                adder.getClass().getMethod("add", int.class, int.class).invoke(adder, -1, 3);
                fail("the bean's exception");
            } catch (InvocationTargetException e) {
                assertTrue(e.getCause() instanceof EJBException);
            }
            // The servlet in web reaches calc's bean: 2 + 3 = 5.
            assertEquals("5", get(httpPort, "/web/add?a=2&b=3"));
            // The context root shop-web comes from the war's entry name in the EAR; the body is
            // Tax.of(40) = 42.
            assertEquals("42", get(httpPort, "/shop-web/price"));
        } finally {
            // Stopped in finally, so the server shuts down even when an assertion above fails.
            PEMain.stop(container);
        }
        assertEquals(ApplicationStateInfo.STOPPED, deployer.getAppStateInfo("shop"));
        // After stop, each lookup must throw NameNotFoundException.
        for (String name : new String[] {"java:global/calc/AdderBean", "java:global/shop/shop-ejb/PriceBean"}) {
            try {
                ctx.lookup(name);
                fail(name + " still bound");
            } catch (NameNotFoundException expected) {
            }
        }
    }

    private static String get(int port, String path) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Any status but 200 fails, with the path as the message.
        assertEquals(path, 200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Port 0 lets the OS choose a port; the socket closes before returning, so the server can bind
     * that port.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
