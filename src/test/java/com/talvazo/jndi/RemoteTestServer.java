/*
 * start picks two free ports and points the install root at the working directory and the instance
 * root at a new temporary directory. It then loads conf/server.config, starts the server through
 * PEMain and deploys a jar built on the fly into it. buildJar copies the class files whose names
 * begin with TestBeans or RemoteTestServer$ from the directory holding the compiled TestBeans. It
 * adds an ejb-jar.xml that declares AccountBean as a bean-managed entity. The chosen ports stay in
 * static fields for tests to build URLs from, so they hold the values of the latest start.
 */
package com.talvazo.jndi;

import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.ejb.config.deploymentloader.EjbModuleLoader;
import com.talvazo.enterprise.ejb.core.EjbModuleDeployer;
import com.talvazo.enterprise.ejb.core.TestBeans;
import com.talvazo.enterprise.server.PEMain;
import com.talvazo.enterprise.web.PEWebContainer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;

/**
 * The server of the remote tests, started from the shipped configuration on free ports, with an
 * EJB jar of the container tests' beans (TestBeans, ejb-jar.xml for its entity) and Factory
 * deployed as application "app", module "mod".
 */
public class RemoteTestServer {

    /**
     * Binary-name prefix of the TestBeans nested classes, with the $ separator, used for the class
     * names written into ejb-jar.xml.
     */
    public static final String PKG = "com.talvazo.enterprise.ejb.core.TestBeans$";

    public static int tcpPort;

    public static int httpPort;

    /** A singleton that hands out proxies of another bean. */
    @Remote
    public interface Factory {
        TestBeans.Counter newCounter();
    }

    @Singleton
    public static class FactoryBean implements Factory {
        /**
         * Injected by the container; lookup by bean name gives the Counter proxy that newCounter
         * hands to the caller.
         */
        @Resource
        private SessionContext context;

        public TestBeans.Counter newCounter() {
            return (TestBeans.Counter) context.lookup("CounterBean");
        }
    }

    public static PEWebContainer start() throws Exception {
        tcpPort = freePort();
        httpPort = freePort();
        Path dir = Files.createTempDirectory("remote");
        System.setProperty("com.talvazo.installRoot", new File(".").getAbsolutePath());
        System.setProperty("com.talvazo.instanceRoot", dir.toString());
        System.setProperty("com.talvazo.httpPort", String.valueOf(httpPort));
        System.setProperty("com.talvazo.sparkPort", String.valueOf(tcpPort));
        System.setProperty("com.talvazo.enterprise.log.outAndErrNotRedirect", "true");
        ConfigServiceGlobals.load(new File("conf/server.config"));
        PEWebContainer container = PEMain.start();
        EjbModuleLoader loader = new EjbModuleLoader();
        loader.setFile(buildJar(dir.resolve("mod.jar")));
        loader.setAppId("app");
        loader.setModuleId("mod");
        // The application id is given to both the loader and deploy and, with module mod, forms
        // the java:global/app/mod names the tests look up.
        new EjbModuleDeployer().deploy(loader.createEjbModule(), "app");
        return container;
    }

    private static File buildJar(Path jar) throws Exception {
        // Root of the compiled test classes, taken from where TestBeans was loaded; entry names
        // are made relative to it.
        Path classes = Paths.get(TestBeans.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                // Matches TestBeans and its nested classes and this class's nested ones such as
                // Factory and FactoryBean, but not RemoteTestServer itself.
                if (name.startsWith("TestBeans") || name.startsWith("RemoteTestServer$")) {
                    // Jar entry names use forward slashes whatever the platform separator.
                    out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                    out.write(Files.readAllBytes(file));
                }
            }
            // The entity is known only from this descriptor: AccountBean with its home and remote
            // interfaces, bean-managed persistence and a String key.
            out.putNextEntry(new JarEntry("META-INF/ejb-jar.xml"));
            out.write(("<ejb-jar xmlns='http://xmlns.jcp.org/xml/ns/javaee' version='3.2'><enterprise-beans><entity>"
                + "<ejb-name>AccountBean</ejb-name><home>" + PKG + "AccountHome</home><remote>" + PKG + "Account</remote>"
                + "<ejb-class>" + PKG + "AccountBean</ejb-class><persistence-type>Bean</persistence-type>"
                + "<prim-key-class>java.lang.String</prim-key-class><reentrant>false</reentrant></entity>"
                + "</enterprise-beans></ejb-jar>").getBytes(StandardCharsets.UTF_8));
        }
        return jar.toFile();
    }

    /**
     * Port 0 lets the system choose an unused port; the socket is closed on return so the server
     * can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
