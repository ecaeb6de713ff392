/*
 * Keeps the runtime side of one application and a record of everything it installed, so that
 * unload can reverse load. load dispatches on the module type and records each effect as it
 * happens: web contexts in webContexts, class loaders it created in classLoaders, and the
 * ejbDeployed and sharedClassPath flags. unload undoes those in a fixed order, resets them and
 * collects failures instead of stopping. State and phase are set from outside; fireLifecycleEvent
 * hands the last and the new phase to the listeners.
 */
package com.talvazo.enterprise.appserv.deployment.manager;

import com.talvazo.enterprise.appserv.deployment.ServerDeployContext;
import com.talvazo.enterprise.appserv.deployment.common.ApplicationStateInfo;
import com.talvazo.enterprise.appserv.deployment.common.DeploymentParameters;
import com.talvazo.enterprise.appserv.deployment.exception.UnknownModuleTypeException;
import com.talvazo.enterprise.appserv.deployment.manager.ApplicationLifecycleEvent.Phase;
import com.talvazo.enterprise.appserv.deployment.utils.DeployUtils;
import com.talvazo.enterprise.appserv.deployment.utils.FileUtils;
import com.talvazo.enterprise.appserv.deployment.utils.StringUtils;
import com.talvazo.enterprise.ejb.ClassLoaderUtil;
import com.talvazo.enterprise.ejb.config.EjbModule;
import com.talvazo.enterprise.ejb.config.deploymentloader.EjbModuleLoader;
import com.talvazo.enterprise.ejb.config.deploymentloader.LoaderUtils;
import com.talvazo.enterprise.ejb.core.EjbModuleDeployer;
import com.talvazo.enterprise.ejb.util.LogCategory;
import org.apache.catalina.Context;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One registered application: its parameters, state and lifecycle listeners, and what loading it
 * put in place, by module type:
 * <ul>
 * <li>WEB: a web context (see WebModuleDeployer);</li>
 * <li>EJB: its beans in the EJB container, on a class loader of its own;</li>
 * <li>EAR: its EJB jars and wars (from META-INF/application.xml, else its top-level .jar files
 * holding beans and .war files) on one class loader with its other top-level jars and the jars
 * of its library directory (lib/); a war's context root defaults to its name;</li>
 * <li>LIBRARY, CONNECTOR: the unpacked module and the jars in it, put on the class path of the
 * applications loaded after it.</li>
 * </ul>
 */
public class AppDeployManager {

    private static final Logger _logger = Logger.getLogger(LogCategory.DEPLOYMENT.createChild("manager").getName());

    private DeploymentParameters deployParams;
    /**
     * Volatile so that a state set by one thread is seen by any thread reading getState.
     */
    private volatile ApplicationStateInfo state = ApplicationStateInfo.STOPPED;
    /**
     * The phase last fired, null until the first event; it becomes the from-phase of the next
     * event.
     */
    private Phase phase;
    /**
     * Copy-on-write so listeners can be added while an event is fired; each firing iterates a
     * snapshot and misses listeners added during it.
     */
    private final List<ApplicationLifecycleListener> listeners = new CopyOnWriteArrayList<ApplicationLifecycleListener>();

    private final List<Context> webContexts = new ArrayList<Context>();
    /**
     * Only loaders this manager created and must destroy; a loader passed in to deployEjbModule is
     * not added there.
     */
    private final List<ClassLoader> classLoaders = new ArrayList<ClassLoader>();
    /**
     * Set before the EJB deployer runs, so a deploy that throws part way is still undeployed by
     * unload.
     */
    private boolean ejbDeployed;
    private boolean sharedClassPath;

    public AppDeployManager(DeploymentParameters deployParams) {
        this.deployParams = deployParams;
    }

    public DeploymentParameters getDeployParams() {
        return deployParams;
    }

    public void setDeployParams(DeploymentParameters deployParams) {
        this.deployParams = deployParams;
    }

    public ApplicationStateInfo getState() {
        return state;
    }

    public void setState(ApplicationStateInfo state) {
        this.state = state;
    }

    public void addListeners(Collection<? extends ApplicationLifecycleListener> added) {
        if (added != null) {
            listeners.addAll(added);
        }
    }

    /** Whether loading put anything in place that unloading has not taken away. */
    public boolean isLoaded() {
        // Any one of the four records is enough; after unload returns all are empty or false, so
        // this then returns false.
        return !webContexts.isEmpty() || ejbDeployed || sharedClassPath || !classLoaders.isEmpty();
    }

    /**
     * Tells the listeners that the application enters the phase; a listener's failure is logged.
     */
    public void fireLifecycleEvent(Phase to) {
        // Built before phase is updated, so it carries the previous phase as from; the first event
        // has a null from.
        ApplicationLifecycleEvent event = new ApplicationLifecycleEvent(phase, to);
        phase = to;
        for (ApplicationLifecycleListener listener : listeners) {
            try {
                listener.lifecycleEvent(event);
            } catch (RuntimeException e) {
                _logger.log(Level.WARNING, "Lifecycle listener of " + deployParams.getName() + " failed on " + to, e);
            }
        }
    }

    /**
     * Loads the application by its module type. On failure what was loaded stays for
     * {@link #unload()} to take away.
     */
    public void load() throws Exception {
        // Parent of every class loader created during this load.
        ClassLoader parent = ServerDeployContext.getInstance().getApplicationClassLoader();
        File location = deployParams.getLocation();
        // A null module type throws NullPointerException here, before the default branch is
        // reached.
        switch (deployParams.getModuleType()) {
        case WEB:
            // The deployer may return several contexts; all are recorded for unload.
            webContexts.addAll(WebModuleDeployer.deploy(deployParams, location, deployParams.getContextRoot(), parent));
            break;
        case EJB:
            // A standalone EJB module uses the application name as module id and, with a null
            // loader, gets a class loader of its own.
            deployEjbModule(location, deployParams.getName(), null, parent);
            break;
        case EAR:
            loadEar(location, parent);
            break;
        case LIBRARY:
        case CONNECTOR:
            List<File> files = new ArrayList<File>();
            // The module location itself comes first on the class path, then every jar found under
            // it, so loose classes and nested jars are both visible.
            files.add(location);
            files.addAll(LoaderUtils.findJarsRecursive(location));
            ServerDeployContext.getInstance().addSharedClassPath(deployParams.getName(), LoaderUtils.filesToUrls(files));
            // Set only after registration returns, so unload does not remove an entry that was
            // never added.
            sharedClassPath = true;
            break;
        default:
            throw new UnknownModuleTypeException("Unknown module type: " + deployParams.getModuleType());
        }
    }

    /**
     * Takes away what loading put in place: web contexts first, then beans, class path and class
     * loaders.
     *
     * @return the failures met on the way
     */
    public List<Throwable> unload() {
        List<Throwable> errors = new ArrayList<Throwable>();
        // Each context is undeployed even if an earlier one failed; the failures are collected and
        // returned.
        for (Context context : webContexts) {
            try {
                WebModuleDeployer.undeploy(context);
            } catch (RuntimeException e) {
                errors.add(e);
            }
        }
        webContexts.clear();
        if (ejbDeployed) {
            try {
                new EjbModuleDeployer().undeploy(deployParams.getName());
            } catch (RuntimeException e) {
                errors.add(e);
            }
            // Cleared even when undeploy failed, so a second unload does not try again.
            ejbDeployed = false;
        }
        if (sharedClassPath) {
            ServerDeployContext.getInstance().removeSharedClassPath(deployParams.getName());
            sharedClassPath = false;
        }
        // Loaders are destroyed last, after the contexts and beans that use their classes are
        // gone.
        for (ClassLoader classLoader : classLoaders) {
            ClassLoaderUtil.destroyClassLoader(classLoader);
        }
        classLoaders.clear();
        return errors;
    }

    /**
     * Deploys the beans of an EJB jar (or its unpacked directory) on the given class loader, or
     * when null on one of its own under parent.
     */
    private void deployEjbModule(File file, String moduleId, ClassLoader classLoader, ClassLoader parent) throws Exception {
        EjbModuleLoader moduleLoader = new EjbModuleLoader();
        moduleLoader.setFile(file);
        moduleLoader.setAppId(deployParams.getName());
        moduleLoader.setModuleId(moduleId);
        moduleLoader.setParentClassLoader(parent);
        if (classLoader != null) {
            moduleLoader.setClassloader(classLoader);
        }
        EjbModule module = moduleLoader.createEjbModule();
        // Only a loader created for this module is recorded, so a shared EAR loader is listed
        // once, by loadEar.
        if (classLoader == null) {
            classLoaders.add(module.getClassLoader());
        }
        // The deployer runs with the module's loader as context class loader, and the previous one
        // is restored in finally even when deploy throws.
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(module.getClassLoader());
        try {
            ejbDeployed = true;
            new EjbModuleDeployer().deploy(module, deployParams.getName());
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private void loadEar(File location, ClassLoader parent) throws Exception {
        List<File> ejbJars = new ArrayList<File>();
        List<File> jars = new ArrayList<File>();
        Map<File, String> wars = new LinkedHashMap<File, String>();
        // Used when application.xml is absent or names no library directory.
        String libraryDirectory = "lib";
        File applicationXml = new File(location, "META-INF/application.xml");
        if (applicationXml.isFile()) {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(applicationXml);
            NodeList libraryDirectories = document.getElementsByTagName("library-directory");
            if (libraryDirectories.getLength() > 0) {
                // Only the first library-directory element counts; its text is resolved against
                // the EAR root.
                libraryDirectory = libraryDirectories.item(0).getTextContent().trim();
            }
            // getElementsByTagName searches all descendants, so module elements at any depth are
            // read.
            NodeList modules = document.getElementsByTagName("module");
            for (int i = 0; i < modules.getLength(); i++) {
                Element module = (Element) modules.item(i);
                String ejb = text(module, "ejb");
                String java = text(module, "java");
                String webUri = text(module, "web-uri");
                // An ejb module goes on the class path and to the bean deployer, a java module
                // only on the class path; ejb wins when one module names several kinds.
                if (ejb != null) {
                    ejbJars.add(new File(location, ejb));
                    jars.add(new File(location, ejb));
                } else if (java != null) {
                    jars.add(new File(location, java));
                } else if (webUri != null) {
                    String contextRoot = text(module, "context-root");
                    // Without context-root, the root is a slash followed by
                    // StringUtils.stripExtension of the war's file name, the directories of
                    // web-uri dropped.
                    wars.put(new File(location, webUri), contextRoot != null ? contextRoot
                            : "/" + StringUtils.stripExtension(new File(webUri).getName()));
                } else {
                    // Any other module kind is logged and skipped, so the EAR still loads without
                    // it.
                    _logger.warning("Module " + module.getTextContent().trim() + " of " + deployParams.getName()
                            + " is not supported in an EAR; it is left out");
                }
            }
        } else {
            // Without a descriptor only the files FileUtils.listFiles returns are looked at, and
            // extensions are matched case-insensitively.
            for (File file : FileUtils.listFiles(location)) {
                String name = file.getName().toLowerCase();
                if (name.endsWith(".war")) {
                    // The context root keeps the original case of the file name, since the
                    // lowercased name is used only for matching.
                    wars.put(file, "/" + StringUtils.stripExtension(file.getName()));
                } else if (name.endsWith(".jar")) {
                    jars.add(file);
                    // Every jar goes on the class path; only those DeployUtils finds beans in are
                    // also deployed as EJB modules.
                    if (DeployUtils.containsEnterpriseBeans(file)) {
                        ejbJars.add(file);
                    }
                }
            }
        }
        // The library jars are found recursively and listed after the module jars in the class
        // path.
        jars.addAll(LoaderUtils.findJarsRecursive(new File(location, libraryDirectory)));
        List<URL> classPath = LoaderUtils.filesToUrls(jars);
        ClassLoader earLoader = ClassLoaderUtil.createDeploymentClassLoader(deployParams.getName(),
                classPath.toArray(new URL[0]), parent);
        // Recorded before anything is deployed on it, so a failure below still leaves it for
        // unload to destroy.
        classLoaders.add(earLoader);
        for (File ejbJar : ejbJars) {
            // Module id is the jar's name through stripExtension; every bean jar shares earLoader,
            // so each jar's beans see the classes of the others.
            deployEjbModule(ejbJar, StringUtils.stripExtension(ejbJar.getName()), earLoader, parent);
        }
        for (Map.Entry<File, String> war : wars.entrySet()) {
            // Wars are deployed after all beans, in descriptor or listing order, and get earLoader
            // where a standalone war gets the server parent.
            webContexts.addAll(WebModuleDeployer.deploy(deployParams, war.getKey(), war.getValue(), earLoader));
        }
    }

    /**
     * Trimmed text of the first descendant with the tag, or null when there is none; an empty
     * element gives an empty string, not null.
     */
    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
