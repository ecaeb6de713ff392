/*
 * Loads an XML server configuration into config bean proxies through ConfigServiceGlobals and
 * checks typed getters, defaults, path lookups, writes saved to the file, and system property
 * translation. load() writes CONFIG to a fresh file for each test and keeps the locator returned
 * by loading it. writesAreSavedToTheFile changes the configuration through that locator, then
 * loads the same file again to read the changes back. sparkServiceValuesHaveDefaults instead goes
 * through ConfigServiceGlobals.getInstance() and expects it to show the configuration loaded in
 * load().
 */
package com.talvazo.enterprise.config.parse;

import com.talvazo.enterprise.appserver.serverbeans.Application;
import com.talvazo.enterprise.appserver.serverbeans.JavaEEApplication;
import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.appserver.serverbeans.WebModule;
import com.talvazo.enterprise.appserver.serverbeans.ejb.SparkService;
import com.talvazo.enterprise.appserver.serverbeans.web.HttpListener;
import com.talvazo.enterprise.appserver.serverbeans.web.SessionManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ConfigBeanProxyTest {

    /**
     * Two http listeners in this order, two session managers told apart by name, one web module,
     * one JavaEE application and no ejb-module; the tests count on exactly these entries and their
     * order. ${config.test.port} is never set by these tests.
     */
    private static final String CONFIG = "<server>\n"
            + "  <ejb-container>\n"
            + "    <spark-service>\n"
            + "      <spark-thread-pool max-thread-pool-size='16'/>\n"
            + "      <spark-listener port='${config.test.port}'/>\n"
            + "      <spark-nio-endpoint/>\n"
            + "    </spark-service>\n"
            + "  </ejb-container>\n"
            + "  <web-container>\n"
            + "    <http-listener name='admin-listener' port='4848'/>\n"
            + "    <http-listener name='http-listener-1' port='8080' address='127.0.0.1'/>\n"
            + "    <session-managers>\n"
            + "      <session-manager name='default' class-name='Std'/>\n"
            + "      <session-manager name='redis' class-name='Redis'>\n"
            + "        <manager-properties><property name='max-total' value='${config.test.port}'/></manager-properties>\n"
            + "      </session-manager>\n"
            + "    </session-managers>\n"
            + "  </web-container>\n"
            + "  <applications>\n"
            + "    <web-module name='web' location='/w' deploy-order='7' high-availablility='true'>\n"
            + "      <property name='ejbSessionManager' value='redis'/>\n"
            + "    </web-module>\n"
            + "    <javaee-application name='ear' location='/e' enabled='false' precompile-jsp='true'/>\n"
            + "  </applications>\n"
            + "</server>\n";

    /**
     * A per-test rule, so the writes of one test never reach the file another test loads.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file;
    private ConfigBeanLocator locator;

    @Before
    public void load() throws Exception {
        file = folder.newFile("server.config");
        Files.write(file.toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));
        locator = ConfigServiceGlobals.load(file).getLocator();
    }

    @Test
    public void sparkServiceValuesHaveDefaults() throws Exception {
        Server server = (Server) ConfigServiceGlobals.getInstance().getLocator().getRootConfigBean("server");
        SparkService spark = server.getEjbContainer().getSparkService();
        // Getters return the attribute text as written, with the placeholder left unreplaced.
        assertEquals("${config.test.port}", spark.getSparkListener().getPort());
        // Backlog, queue size and the nio endpoint's enabled flag are absent from CONFIG, so 200,
        // 4096 and false come from defaults.
        assertEquals("200", spark.getSparkListener().getBacklog());
        assertEquals("16", spark.getSparkThreadPool().getMaxThreadPoolSize());
        assertEquals("4096", spark.getSparkThreadPool().getQueueSize());
        assertEquals("false", spark.getSparkNioEndpoint().getEnabled());
        // An element absent from the file reads as null, not as an empty bean.
        assertNull(server.getEjbContainer().getEjbListener());
        // copied field by field with getDeclaredMethod on the bean's class
        assertEquals("200", spark.getSparkListener().getClass().getDeclaredMethod("getBacklog")
                .invoke(spark.getSparkListener()));
        // The list keeps document order: admin-listener comes first, and its missing address
        // defaults to 0.0.0.0.
        List<HttpListener> listeners = server.getWebContainer().getHttpListeners();
        assertEquals("admin-listener", listeners.get(0).getName());
        assertEquals("127.0.0.1", listeners.get(1).getAddress());
        assertEquals("0.0.0.0", listeners.get(0).getAddress());
    }

    @Test
    public void applicationsHaveTypedValuesAndDefaults() {
        Server server = (Server) locator.getRootConfigBean("server");
        WebModule web = server.getApplications().getWebModules().get(0);
        // deploy-order '7' comes back as an Integer, and enabled, absent here, defaults to true.
        assertEquals(Integer.valueOf(7), web.getDeployOrder());
        assertTrue(web.isEnabled());
        assertTrue(web.getHighAvailability());
        assertFalse(web.isXmlValidation());
        assertEquals("user", web.getObjectType());
        // No location default applies, so this reads null.
        assertNull(web.getAppLocation());
        assertFalse(web instanceof JavaEEApplication);
        assertEquals("redis", web.getProperties().get(0).getValue());

        JavaEEApplication ear = server.getApplications().getJavaEEApplications().get(0);
        assertFalse(ear.isEnabled());
        assertTrue(ear.getPrecompileJsp());
        // The ear sets no deploy-order, so the Application getter falls back to 100.
        assertEquals(Integer.valueOf(100), ((Application) ear).getDeployOrder());
        // A collection with no elements reads as an empty list, while a missing single element
        // such as naming-service reads as null.
        assertTrue(server.getApplications().getEJBModules().isEmpty());
        assertNull(server.getNamingService());
    }

    @Test
    public void pathLookupSelectsByKey() {
        // The key attribute and value select among sibling elements: of the two session managers,
        // only the one named redis.
        ConfigBeanPath path = ConfigBeanPath.buildConfigBeanPath(
                "server/web-container/session-managers/session-manager", "name", "redis");
        SessionManager manager = (SessionManager) locator.locate(path);
        assertEquals("Redis", manager.getClassName());
        assertEquals("max-total", manager.getManagerProperties().getProperties().get(0).getName());
        // toString and valueOf round-trip the path, and the result equals the bean found before.
        assertEquals(manager, locator.locate(ConfigBeanPath.valueOf(path.toString())));
        assertEquals(2, ((Server) locator.getRootConfigBean("server")).getWebContainer().getSessionManagers().size());
        // A key value that matches no element yields null rather than an exception.
        assertNull(locator.locate(ConfigBeanPath.buildConfigBeanPath(path.getPath(), "name", "none")));

        // The map is keyed by attribute name, includes name, and accepts puts.
        Map<String, String> attributes = ConfigBeanProxyCreator.getAllAttributes(manager);
        assertEquals("Redis", attributes.get("class-name"));
        assertTrue(attributes.containsKey("name"));
        attributes.put("name", "changed");
        try {
            // A path ending in an element with no bean type throws IllegalArgumentException,
            // unlike the unmatched key above.
            locator.locate(ConfigBeanPath.buildConfigBeanPath("server/web-container/unknown"));
            fail("a path without a bean type");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void writesAreSavedToTheFile() throws Exception {
        Server server = (Server) locator.getRootConfigBean("server");
        // A setter on the proxy is itself a write, checked below after reloading.
        server.getEjbContainer().getSparkService().getSparkListener().setPort("4200");

        ConfigBeanPath modules = ConfigBeanPath.buildConfigBeanPath("server/applications/ejb-module", "name", "ejb");
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("location", "/x");
        attributes.put("description", null);
        // The path's key supplies name=ejb; description, mapped to null, reads back as null, and
        // the map p=v becomes one property.
        locator.createElement(modules, attributes, Collections.singletonMap("p", "v"));
        try {
            // Creating a second element with the same key value throws IllegalArgumentException.
            locator.createElement(modules, attributes, null);
            fail("duplicate key");
        } catch (IllegalArgumentException expected) {
        }
        ConfigBeanPath web = ConfigBeanPath.buildConfigBeanPath("server/applications/web-module", "name", "web");
        // Returns 1, the number of web modules matched; version is set, and the property map
        // replaces ejbSessionManager, leaving a single property a=b.
        assertEquals(1, locator.updateAttributes(web, Collections.singletonMap("version", "2"),
                Collections.singletonMap("a", "b")));
        ConfigBeanPath manager = ConfigBeanPath.buildConfigBeanPath(
                "server/web-container/session-managers/session-manager", "name", "default");
        assertEquals(1, locator.deleteElements(manager));
        // jca-connector is absent from CONFIG, yet the adapter reads back under
        // server/jca-connector after the reload.
        locator.createElement(ConfigBeanPath.buildConfigBeanPath("server/jca-connector/resource-adapter"),
                Collections.singletonMap("resource-adapter-name", "ra"), null);

        // A fresh load of the same file shows that every write above reached disk.
        ConfigBeanLocator reloaded = ConfigServiceGlobals.load(file).getLocator();
        Server again = (Server) reloaded.getRootConfigBean("server");
        assertEquals("4200", again.getEjbContainer().getSparkService().getSparkListener().getPort());
        Application ejb = again.getApplications().getEJBModules().get(0);
        assertEquals("ejb", ejb.getName());
        assertNull(ejb.getDescription());
        assertEquals("v", ejb.getProperties().get(0).getValue());
        WebModule webModule = again.getApplications().getWebModules().get(0);
        assertEquals("2", webModule.getVersion());
        assertEquals(1, webModule.getProperties().size());
        assertEquals("b", webModule.getProperties().get(0).getValue());
        assertFalse(reloaded.exists(manager));
        List<Map<String, String>> adapters = reloaded.getAllAttributes(
                ConfigBeanPath.buildConfigBeanPath("server/jca-connector/resource-adapter"));
        assertEquals("ra", adapters.get(0).get("resource-adapter-name"));
        // object-type was never written, yet getAttributes reports its default, user.
        assertEquals("user", reloaded.getAttributes(web).get("object-type"));
    }

    @Test
    public void translatorReplacesSystemProperties() {
        // The property is set for the whole JVM and is never cleared.
        System.setProperty("config.test.root", "/opt/t");
        SystemPropertyValueTranslator translator = SystemPropertyValueTranslator.getInstance();
        assertEquals("/opt/t/apps", translator.getTranslatedValue("${config.test.root}/apps"));
        // An unset property leaves its placeholder in place; null input gives null.
        assertEquals("${config.test.unset}/a", translator.getTranslatedValue("${config.test.unset}/a"));
        assertNull(translator.getTranslatedValue(null));
        assertTrue(translator.isVariable("${config.test.root}"));
        assertFalse(translator.isVariable("plain"));
        assertFalse(translator.isVariable(null));
    }
}
