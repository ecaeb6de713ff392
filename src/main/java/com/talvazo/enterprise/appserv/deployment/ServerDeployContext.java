package com.talvazo.enterprise.appserv.deployment;

import com.talvazo.enterprise.appserv.deployment.common.ModuleType;
import com.talvazo.enterprise.appserv.deployment.hotdeploy.HotdeployConfig;
import com.talvazo.enterprise.appserv.deployment.manager.AppDeployManager;
import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.ejb.config.deploymentloader.LoaderUtils;
import com.talvazo.enterprise.ejb.util.LogCategory;
import com.talvazo.enterprise.server.ContextHolder;
import com.talvazo.enterprise.server.ServerContext;
import com.talvazo.enterprise.web.BESWebContainer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The deployment state of the running server: its registered applications (by name), the
 * directories of the deployment, the class path the library and connector modules give to the
 * applications, and the hot deployer with the executor it runs on. There is one per server
 * context (ContextHolder.serverContext): a new server context gets a new one.
 */
public class ServerDeployContext {

    private static final Logger _logger = Logger.getLogger(LogCategory.DEPLOYMENT.createChild("context").getName());

    /**
     * Guarded by the class lock of getInstance.
     */
    private static ServerDeployContext instance;

    private final ServerContext serverContext;
    private final DeployConfig deployConfig = new DeployConfig();
    /**
     * A LinkedHashMap keeps registration order for findAllAppNames and unloadAll. Iterating it
     * requires holding the map's monitor.
     */
    private final Map<String, AppDeployManager> deployManagers =
            Collections.synchronizedMap(new LinkedHashMap<String, AppDeployManager>());
    /**
     * Guarded by this object's lock. The order in which modules are first added is the order their
     * URLs are searched. Putting a name again keeps its first place.
     */
    private final Map<String, List<URL>> sharedClassPaths = new LinkedHashMap<String, List<URL>>();
    private ClassLoader applicationClassLoader;
    private ScheduledExecutorService scheduledService;
    private HotDeployer hotDeployer;

    private ServerDeployContext(ServerContext serverContext) {
        this.serverContext = serverContext;
    }

    public static synchronized ServerDeployContext getInstance() {
        ServerContext current = ContextHolder.serverContext;
        // Compared by identity: any other ServerContext object, even an equal one, replaces this
        // state. The old instance's executor is shut down, and the new instance starts with no
        // applications.
        if (instance == null || instance.serverContext != current) {
            if (instance != null) {
                instance.close();
            }
            instance = new ServerDeployContext(current);
        }
        return instance;
    }

    /** Stops the executor, and with it the hot deployer's checks. */
    private synchronized void close() {
        if (scheduledService != null) {
            scheduledService.shutdown();
        }
    }

    /**
     * The hot deployer, created on first use with the hot-deploy settings of the configuration
     * (and its directory, when hot deploy is on).
     */
    public synchronized HotDeployer getHotdeployer() {
        if (hotDeployer == null) {
            Server server = serverContext == null ? null : serverContext.getConfigBean();
            HotdeployConfig hotdeployConfig = new HotdeployConfig(
                    server == null || server.getWebContainer() == null ? null : server.getWebContainer().getAutoDeploy(),
                    BESWebContainer.getHotDeployDirectory(), BESWebContainer.getHotdeployCheckInterval());
            // A directory that cannot be made is only logged; the hot deployer is still created.
            if (hotdeployConfig.isEnabled() && !hotdeployConfig.getDirectory().isDirectory()
                    && !hotdeployConfig.getDirectory().mkdirs()) {
                _logger.warning("Cannot create the hot-deploy directory " + hotdeployConfig.getDirectory());
            }
            HotDeployer created = new HotDeployer();
            created.setAppDeployer(AppDeployer.getInstance());
            created.setHotdeployConfig(hotdeployConfig);
            created.setDeployConfig(deployConfig);
            created.setServerDeployContext(this);
            // Assigned only once fully set up, so a failing setter leaves the field null and the
            // next call tries again.
            hotDeployer = created;
        }
        return hotDeployer;
    }

    /** Takes the deployment lock (that of AppDeployer). */
    public void lock() {
        AppDeployer.getInstance().lock();
    }

    public void unlock() {
        AppDeployer.getInstance().unlock();
    }

    public DeployConfig getDeployConfig() {
        return deployConfig;
    }

    /** The registered applications by name, in the order they were registered. */
    public Map<String, AppDeployManager> getAllDeployManagers() {
        return deployManagers;
    }

    public synchronized ScheduledExecutorService getScheduledService() {
        if (scheduledService == null) {
            scheduledService = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "deployment-scheduler");
                // A daemon thread, so it does not keep the JVM running. With a single thread,
                // scheduled tasks run one at a time.
                thread.setDaemon(true);
                return thread;
            });
        }
        return scheduledService;
    }

    /** The loader of the server's own classes. */
    public ClassLoader getServerClassLoader() {
        return serverContext != null ? serverContext.getCommonClassLoader() : LoaderUtils.getBESClassLoader();
    }

    /**
     * The parent class loader of the applications: the server's classes and the class path of
     * the library and connector modules loaded so far.
     */
    public synchronized ClassLoader getApplicationClassLoader() {
        // Cached until the shared class path changes. With modules "a" then "b" the URLs are a's,
        // then b's; with none, the server loader itself is the parent.
        if (applicationClassLoader == null) {
            List<URL> urls = new ArrayList<URL>();
            for (List<URL> classPath : sharedClassPaths.values()) {
                urls.addAll(classPath);
            }
            applicationClassLoader = urls.isEmpty() ? getServerClassLoader()
                    : new URLClassLoader("applications", urls.toArray(new URL[0]), getServerClassLoader());
        }
        return applicationClassLoader;
    }

    /** Puts a module's class path on that of the applications loaded from now on. */
    public synchronized void addSharedClassPath(String name, List<URL> classPath) {
        sharedClassPaths.put(name, classPath);
        // Applications already holding the earlier loader keep it; only later calls get a new one.
        applicationClassLoader = null;
    }

    public synchronized void removeSharedClassPath(String name) {
        // Reset only when something was removed, so removing an unknown name keeps the cached
        // loader.
        if (sharedClassPaths.remove(name) != null) {
            applicationClassLoader = null;
        }
    }

    public boolean isConnectorModule(String name) {
        AppDeployManager manager = deployManagers.get(name);
        return manager != null && ModuleType.CONNECTOR.equals(manager.getDeployParams().getModuleType());
    }

    /** The config-property names and values of the connector's META-INF/ra.xml. */
    public Map<String, String> getResourceAdapterPropertiesMap(String name) {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        Element adapter = resourceAdapter(name);
        if (adapter != null) {
            NodeList configProperties = adapter.getElementsByTagName("config-property");
            for (int i = 0; i < configProperties.getLength(); i++) {
                Element property = (Element) configProperties.item(i);
                // A missing name or value element gives a null key or value; for a repeated name,
                // the later value wins.
                properties.put(text(property, "config-property-name"), text(property, "config-property-value"));
            }
        }
        return properties;
    }

    /** The id of the connector's resource adapter: the module's name. */
    public String getResourceAdapterId(String name) {
        return name;
    }

    /** The resourceadapter-class of the connector's META-INF/ra.xml, or null. */
    public String getResourceAdapterDefinitionName(String name) {
        Element adapter = resourceAdapter(name);
        return adapter == null ? null : text(adapter, "resourceadapter-class");
    }

    private Element resourceAdapter(String name) {
        AppDeployManager manager = deployManagers.get(name);
        if (manager == null) {
            return null;
        }
        // Only a directory location can have this file. A packed .rar location gives null here.
        File raXml = new File(manager.getDeployParams().getLocation(), "META-INF/ra.xml");
        if (!raXml.isFile()) {
            return null;
        }
        try {
            // Parsed anew on every call. A parse failure is logged and treated as having no
            // adapter; the first resourceadapter element in document order counts.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(raXml);
            NodeList adapters = document.getElementsByTagName("resourceadapter");
            return adapters.getLength() == 0 ? null : (Element) adapters.item(0);
        } catch (Exception e) {
            _logger.log(Level.WARNING, "Cannot read " + raXml, e);
            return null;
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // The first matching element at any depth, with its text trimmed.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
