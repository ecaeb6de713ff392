/*
 * Deploys one EJB module into a container system rooted in a temporary install directory, then
 * drives its beans through the local naming context. The module is built at class setup from the
 * compiled TestBeans classes plus an ejb-jar.xml. The setup order fixes the state all tests share:
 * the users file, the installRoot property, the installed container system, the deployment under
 * the app id "app" and the static context. Tests cover stateless, stateful, singleton, EJB 2.x
 * session and bean-managed entity behaviour, exception mapping, direct container invocation, the
 * security service and a second deploy of the same jar. The module stays deployed until the class
 * is torn down.
 */
package com.talvazo.enterprise.ejb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvazo.enterprise.ejb.ApplicationException;
import com.talvazo.enterprise.ejb.BeanContext;
import com.talvazo.enterprise.ejb.DeploymentContext.DeploymentContextKey;
import com.talvazo.enterprise.ejb.InterfaceType;
import com.talvazo.enterprise.ejb.config.EjbModule;
import com.talvazo.enterprise.ejb.config.deploymentloader.EjbModuleLoader;
import com.talvazo.enterprise.ejb.core.TestBeans.Account;
import com.talvazo.enterprise.ejb.core.TestBeans.AccountHome;
import com.talvazo.enterprise.ejb.core.TestBeans.CalcException;
import com.talvazo.enterprise.ejb.core.TestBeans.Calculator;
import com.talvazo.enterprise.ejb.core.TestBeans.Counter;
import com.talvazo.enterprise.ejb.core.TestBeans.Greeter;
import com.talvazo.enterprise.ejb.core.TestBeans.GreeterHome;
import com.talvazo.enterprise.ejb.core.TestBeans.Sequence;
import com.talvazo.enterprise.ejb.core.security.SecurityLoginException;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.SecurityService;
import com.talvazo.jndi.LocalCtxFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.NoSuchObjectException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.ejb.EJBException;
import javax.ejb.NoSuchEJBException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EjbModuleDeployerTest {

    /**
     * Binary-name prefix for the nested classes of TestBeans; the '$' separator is what class
     * loading by name needs, and the same prefix forms the ejb-jar.xml class names and the
     * interface-name lookups.
     */
    private static final String PKG = "com.talvazo.enterprise.ejb.core.TestBeans$";

    /**
     * Declares only the bean-managed entity AccountBean (String primary key, not reentrant) and
     * marks LimitException as an application exception; the session beans of the jar come from
     * their annotations alone.
     */
    private static final String EJB_JAR_XML = "<ejb-jar xmlns='http://xmlns.jcp.org/xml/ns/javaee' version='3.2'>"
        + "<enterprise-beans><entity><ejb-name>AccountBean</ejb-name>"
        + "<home>" + PKG + "AccountHome</home><remote>" + PKG + "Account</remote>"
        + "<ejb-class>" + PKG + "AccountBean</ejb-class><persistence-type>Bean</persistence-type>"
        + "<prim-key-class>java.lang.String</prim-key-class><reentrant>false</reentrant></entity></enterprise-beans>"
        + "<assembly-descriptor><application-exception><exception-class>" + PKG + "LimitException</exception-class>"
        + "</application-exception></assembly-descriptor></ejb-jar>";

    /**
     * Temporary install root holding conf/users.properties and mod.jar;
     * undeployUnbindsAndRedeployWorks reuses the jar written here.
     */
    private static Path dir;

    /**
     * Local naming context taken once after deployment and shared by every test.
     */
    private static Context ctx;

    /**
     * The users file and the installRoot property are in place before installContainerSystem runs,
     * and the module is deployed before the local context is taken, so each test starts with all
     * beans bound.
     */
    @BeforeClass
    public static void deploy() throws Exception {
        dir = Files.createTempDirectory("ejbtest");
        Files.createDirectories(dir.resolve("conf"));
        // Gives alice the password secret and the role users, which
        // securityServiceLoginAssociateLogout logs in with and checks.
        Files.write(dir.resolve("conf/users.properties"), "alice=secret,users\n".getBytes(StandardCharsets.UTF_8));
        SystemInstance.get().setProperty("com.talvazo.installRoot", dir.toString());
        // Later tests call installContainerSystem again to reach bean contexts of this deployment,
        // so repeated calls must yield the same system.
        EjbModuleDeployer.installContainerSystem();
        // Deployed under the id "app" with module id "mod", which yields names such as
        // java:global/app/mod/CalculatorBean and deployment ids such as app/mod/CalculatorBean.
        new EjbModuleDeployer().deploy(load(buildJar()), "app");
        ctx = LocalCtxFactory.getLocalContext();
    }

    @AfterClass
    public static void undeploy() {
        // Only "app" is undeployed here; the deployment under "other" is removed by its own test.
        new EjbModuleDeployer().undeploy("app");
    }

    /** A jar of the TestBeans classes with the ejb-jar.xml above. */
    private static File buildJar() throws Exception {
        // Location the TestBeans class was loaded from; Files.list below needs it to be a
        // directory of class files rather than a jar.
        Path classes = Paths.get(TestBeans.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path pkg = classes.resolve(TestBeans.class.getPackage().getName().replace('.', '/'));
        File jar = dir.resolve("mod.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()));
             java.util.stream.Stream<Path> files = Files.list(pkg)) {
            // The cast turns the stream into an Iterable for the for-each loop, while the
            // try-with-resources block closes the directory listing.
            for (Path file : (Iterable<Path>) files::iterator) {
                // The prefix takes TestBeans.class and every nested TestBeans$*.class but none of
                // the test classes in the same package.
                if (file.getFileName().toString().startsWith("TestBeans")) {
                    // Entry names are made relative to the classes root and use '/' separators, so
                    // the jar path matches the package path on any platform.
                    put(out, classes.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
                }
            }
            put(out, "META-INF/ejb-jar.xml", EJB_JAR_XML.getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    /**
     * Casts back to JarOutputStream to open a fresh entry before writing; each entry is closed by
     * the next putNextEntry or by closing the stream.
     */
    private static void put(OutputStream out, String name, byte[] bytes) throws IOException {
        ((JarOutputStream) out).putNextEntry(new JarEntry(name));
        out.write(bytes);
    }

    /**
     * The module is always built with app id "app", yet the redeploy test expects its beans under
     * the id passed to deploy, so deploy's argument decides the bound prefix.
     */
    private static EjbModule load(File jar) throws Exception {
        EjbModuleLoader loader = new EjbModuleLoader();
        loader.setFile(jar);
        loader.setAppId("app");
        loader.setModuleId("mod");
        return loader.createEjbModule();
    }

    /**
     * The stateless calculator must answer under the portable global name with an interface
     * suffix, under the interface's binary name alone, and under the bare bean name, the last
     * giving a proxy equal to the global one.
     */
    @Test
    public void statelessBeanAnsweredUnderGlobalAndShortNames() throws Exception {
        Calculator global = (Calculator) ctx.lookup("java:global/app/mod/CalculatorBean!" + PKG + "Calculator");
        assertEquals(5, global.add(2, 3));
        Calculator byInterface = (Calculator) ctx.lookup(PKG + "Calculator");
        assertEquals(7, byInterface.add(3, 4));
        assertEquals(global, ctx.lookup("CalculatorBean"));

        BeanContext bean = EjbModuleDeployer.installContainerSystem().getBeanContext("app/mod/CalculatorBean");
        // The key bytes are cloned so the lookup below must match by content, not by array
        // identity, and still return the same BeanContext.
        byte[] key = bean.getKey().getDeploymentKey().clone();
        assertSame(bean, EjbModuleDeployer.installContainerSystem().getBeanContext(new DeploymentContextKey(key)));
        // An interface id mapped back through getInterfaceById yields the very Class it was taken
        // from.
        assertSame(Calculator.class, bean.getInterfaceById(bean.getInterfaceId(Calculator.class)));
    }

    /**
     * Each lookup of the stateful counter opens its own session: first counts 1, 2 while second
     * independently starts at 1, and ending first leaves second at 2 on its next call.
     */
    @Test
    public void statefulSessionPerLookupEndsOnRemove() throws Exception {
        Counter first = (Counter) ctx.lookup("CounterBean");
        Counter second = (Counter) ctx.lookup("CounterBean");
        assertEquals(1, first.increment());
        assertEquals(2, first.increment());
        assertEquals(1, second.increment());
        assertNotEquals(first, second);
        // done is marked @Remove in CounterBean, so its return ends this session and any later
        // call on the proxy throws NoSuchEJBException.
        first.done();
        try {
            first.increment();
            fail("session should be gone");
        } catch (NoSuchEJBException expected) {
        }
        assertEquals(2, second.increment());
    }

    /**
     * Both lookups reach the one singleton instance; the start value is read rather than fixed,
     * and b's call returns one more than a's.
     */
    @Test
    public void singletonSharedByAllLookups() throws Exception {
        Sequence a = (Sequence) ctx.lookup("SequenceBean");
        Sequence b = (Sequence) ctx.lookup("java:global/app/mod/SequenceBean");
        int start = a.next();
        assertEquals(start + 1, b.next());
    }

    /**
     * The bean name yields the EJB 2.x home; create("Bob") reaches ejbCreate, and removal through
     * the home by handle or through the object itself both make later calls throw the RMI
     * NoSuchObjectException.
     */
    @Test
    public void ejb2HomeCreatesAndRemoves() throws Exception {
        GreeterHome home = (GreeterHome) ctx.lookup("GreeterBean");
        Greeter greeter = home.create("Bob");
        assertEquals("Hello Bob", greeter.greet());
        Greeter other = home.create("Ann");
        home.remove(other.getHandle());
        greeter.remove();
        for (Greeter removed : new Greeter[] {greeter, other}) {
            try {
                removed.greet();
                fail("removed");
            } catch (NoSuchObjectException expected) {
            }
        }
    }

    /**
     * create stores the row in AccountBean.TABLE and returns the key, the finder checks TABLE, and
     * home.remove runs ejbRemove so a later findByPrimaryKey throws ObjectNotFoundException.
     */
    @Test
    public void bmpEntityCreateFindRemove() throws Exception {
        AccountHome home = (AccountHome) ctx.lookup("java:global/app/mod/AccountBean!" + PKG + "AccountHome");
        Account created = home.create("a1", 40);
        assertEquals("a1", created.getPrimaryKey());
        Account found = home.findByPrimaryKey("a1");
        assertEquals(40, found.getBalance());
        assertTrue(found.isIdentical(created));
        home.remove("a1");
        try {
            home.findByPrimaryKey("a1");
            fail("removed entity found");
        } catch (ObjectNotFoundException expected) {
        }
        // a2 is created and removed through its own remote object; found still points at the
        // removed a1, so its ejbLoad finds no row, throws NoSuchEntityException, and the client
        // sees NoSuchObjectException.
        home.create("a2", 1);
        home.findByPrimaryKey("a2").remove();
        try {
            found.getBalance();
            fail("removed entity loaded");
        } catch (NoSuchObjectException expected) {
        }
    }

    /**
     * CalcException is a checked exception declared on the method and LimitException is declared
     * an application exception in ejb-jar.xml, so both reach the caller as themselves; the
     * IllegalStateException is a system exception and arrives wrapped in EJBException.
     */
    @Test
    public void applicationExceptionsAsThemselvesSystemAsEJBException() throws Exception {
        Calculator calc = (Calculator) ctx.lookup("CalculatorBean");
        try {
            calc.fail("app");
            fail();
        } catch (CalcException expected) {
        }
        try {
            calc.fail("limit");
            fail();
        } catch (TestBeans.LimitException expected) {
        }
        try {
            calc.fail("system");
            fail();
        } catch (EJBException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }

    /**
     * Calls the container's invoke directly: the home create, given a null primary key, returns
     * the new session id, which is then passed as the primary key for greet on the EJB_OBJECT
     * view.
     */
    @Test
    public void invokePathWithoutProxies() throws Exception {
        BeanContext bean = EjbModuleDeployer.installContainerSystem().getBeanContext("app/mod/GreeterBean");
        Object sessionId = bean.getContainer().invoke(bean.getDeploymentID(), InterfaceType.EJB_HOME, GreeterHome.class,
            GreeterHome.class.getMethod("create", String.class), new Object[] {"Eve"}, null);
        assertEquals("Hello Eve", bean.getContainer().invoke(bean.getDeploymentID(), InterfaceType.EJB_OBJECT, Greeter.class,
            Greeter.class.getMethod("greet"), null, sessionId));
        BeanContext calc = EjbModuleDeployer.installContainerSystem().getBeanContext("app/mod/CalculatorBean");
        try {
            // At this level a bean's application exception arrives wrapped in ApplicationException
            // with the bean's exception as its cause, unlike the proxy calls above, which rethrow
            // it as itself.
            calc.getContainer().invoke(calc.getDeploymentID(), InterfaceType.BUSINESS_REMOTE, Calculator.class,
                Calculator.class.getMethod("fail", String.class), new Object[] {"app"}, null);
            fail();
        } catch (ApplicationException e) {
            assertTrue(e.getCause() instanceof CalcException);
        }
    }

    /**
     * A wrong password fails with FAILED_LOGIN; associating the good token makes alice the caller
     * seen by the bean until disassociate, after which the caller is ANONYMOUS, and a logged-out
     * token is rejected as STALE_IDENTITY.
     */
    @Test
    public void securityServiceLoginAssociateLogout() throws Exception {
        SecurityService security = SystemInstance.get().getComponent(SecurityService.class);
        Calculator calc = (Calculator) ctx.lookup("CalculatorBean");
        try {
            security.login(null, "alice", "wrong");
            fail("wrong password accepted");
        } catch (SecurityLoginException e) {
            assertEquals(SecurityLoginException.FAILED_LOGIN, e.getErrorCode());
        }
        Object token = security.login(null, "alice", "secret");
        security.associate(token);
        try {
            assertEquals("alice", calc.whoAmI());
            assertTrue(security.isCallerInRole("users"));
        } finally {
            assertEquals(token, security.disassociate());
        }
        assertEquals("ANONYMOUS", calc.whoAmI());
        security.logout(token);
        try {
            security.associate(token);
            fail("logged-out token accepted");
        } catch (SecurityLoginException e) {
            assertEquals(SecurityLoginException.STALE_IDENTITY, e.getErrorCode());
        }
    }

    /**
     * Deploys the same jar a second time under "other" beside "app"; a second deploy under that id
     * throws BESException, and undeploy reports five entries, one for each bean class in
     * TestBeans.
     */
    @Test
    public void undeployUnbindsAndRedeployWorks() throws Exception {
        EjbModuleDeployer deployer = new EjbModuleDeployer();
        File jar = dir.resolve("mod.jar").toFile();
        deployer.deploy(load(jar), "other");
        assertEquals(3, ((Calculator) ctx.lookup("java:global/other/mod/CalculatorBean")).add(1, 2));
        try {
            deployer.deploy(load(jar), "other");
            fail("deployed twice");
        } catch (com.talvazo.enterprise.ejb.BESException expected) {
        }
        assertEquals(5, deployer.undeploy("other").size());
        try {
            // Undeploy must remove the whole java:global/other subtree, not just the bean names.
            ctx.lookup("java:global/other");
            fail("names left behind");
        } catch (NameNotFoundException expected) {
        }
        // The "app" deployment keeps answering after "other" is undeployed.
        assertEquals(3, ((Calculator) ctx.lookup("java:global/app/mod/CalculatorBean")).add(1, 2));
    }
}
