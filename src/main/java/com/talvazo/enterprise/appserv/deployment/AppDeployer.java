package com.talvazo.enterprise.appserv.deployment;

import com.talvazo.enterprise.appserv.deployment.common.ApplicationStateInfo;
import com.talvazo.enterprise.appserv.deployment.common.DeploymentContext;
import com.talvazo.enterprise.appserv.deployment.common.DeploymentParameters;
import com.talvazo.enterprise.appserv.deployment.common.ModuleType;
import com.talvazo.enterprise.appserv.deployment.exception.ApplicationAlreadyExistsException;
import com.talvazo.enterprise.appserv.deployment.exception.ApplicationNotFoundException;
import com.talvazo.enterprise.appserv.deployment.exception.DeploymentException;
import com.talvazo.enterprise.appserv.deployment.exception.UnknownModuleTypeException;
import com.talvazo.enterprise.appserv.deployment.exception.UnsupportedModuleTypeException;
import com.talvazo.enterprise.appserv.deployment.manager.AppDeployManager;
import com.talvazo.enterprise.appserv.deployment.manager.ApplicationLifecycleEvent.Phase;
import com.talvazo.enterprise.appserv.deployment.manager.ApplicationLifecycleListener;
import com.talvazo.enterprise.appserv.deployment.utils.DeployUtils;
import com.talvazo.enterprise.appserv.deployment.utils.FileUtils;
import com.talvazo.enterprise.appserv.deployment.utils.StringUtils;
import com.talvazo.enterprise.ejb.util.LogCategory;
import org.w3c.dom.Document;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

/**
 * Deploys applications on the server. An application is registered with its parameters
 * ({@link #registerApp}), initialised (its files checked, defaults filled in), loaded (started)
 * and unloaded (stopped) any number of times, and undeployed (forgotten). Each step sets the
 * application's {@link ApplicationStateInfo}; loading, unloading and undeploying tell its
 * lifecycle listeners (LOADING, LOADED, UNLOADING, UNLOADED, UNDEPLOYED, or EXCEPTION from
 * LOADING or UNLOADING). A failure while loading or unloading does not throw: it is kept in the
 * returned {@link DeploymentContext}, which is the thread's while the application loads.
 * <p>
 * All methods hold the deployment lock, which callers can also take for a longer run of work
 * ({@link #lock()}).
 */
public class AppDeployer {

    private static final Logger _logger = Logger.getLogger(LogCategory.DEPLOYMENT.createChild("deployer").getName());

    private static final AppDeployer instance = new AppDeployer();

    /**
     * Separates a module's name from its version, as in "shop##2".
     */
    private static final String VERSION_MARKER = "##";

    /**
     * Reentrant, because deployApp, undeploy and unloadAll call registerApp, init, load and
     * unload, which take the lock again on the same thread.
     */
    private final ReentrantLock deployLock = new ReentrantLock();

    public static AppDeployer getInstance() {
        return instance;
    }

    /**
     * Every lock() must be matched by one unlock() on the same thread; the lock counts its holds.
     */
    public void lock() {
        deployLock.lock();
    }

    public void unlock() {
        deployLock.unlock();
    }

    /**
     * Looked up on every call: a new server context brings a new ServerDeployContext, and with it
     * an empty map.
     */
    private Map<String, AppDeployManager> managers() {
        return ServerDeployContext.getInstance().getAllDeployManagers();
    }

    private AppDeployManager manager(String name) throws ApplicationNotFoundException {
        AppDeployManager manager = managers().get(name);
        if (manager == null) {
            throw new ApplicationNotFoundException(String.format("Application with name %s wasn't deployed on the server.", name));
        }
        return manager;
    }

    /**
     * Registers the application, stopped, under its name.
     */
    public void registerApp(DeploymentParameters deployParams) throws ApplicationAlreadyExistsException {
        lock();
        try {
            // The check and the put both run under the deployment lock, so of two registrations of
            // one name through this class only the first succeeds.
            if (managers().containsKey(deployParams.getName())) {
                throw new ApplicationAlreadyExistsException(String.format(
                        "Application with name %s was already deployed on the server.", deployParams.getName()));
            }
            managers().put(deployParams.getName(), new AppDeployManager(deployParams));
        } finally {
            unlock();
        }
    }

    /**
     * Checks that the application can be loaded (a name, a module type, an existing location)
     * and fills in a web module's default context root, "/" + its name.
     */
    public void init(String name) throws ApplicationNotFoundException, DeploymentException {
        lock();
        try {
            AppDeployManager manager = manager(name);
            // INITIALIZING is set before the checks; a failed check leaves INIT_FAILED and the
            // application stays registered (only deployApp removes it).
            manager.setState(ApplicationStateInfo.INITIALIZING);
            DeploymentParameters deployParams = manager.getDeployParams();
            if (deployParams.getModuleType() == null) {
                manager.setState(ApplicationStateInfo.INIT_FAILED);
                throw new DeploymentException("Application " + name + " has no module type.");
            }
            if (deployParams.getLocation() == null || !deployParams.getLocation().exists()) {
                manager.setState(ApplicationStateInfo.INIT_FAILED);
                throw new DeploymentException("The location " + deployParams.getLocation() + " of application " + name
                        + " does not exist.");
            }
            // The parameters held by the manager are changed, so later loads see the adjusted
            // root. For "shop" with no root it becomes "/shop"; "api" becomes "/api"; "/x" is
            // kept.
            if (ModuleType.WEB.equals(deployParams.getModuleType())) {
                String contextRoot = deployParams.getContextRoot();
                if (StringUtils.isNullOrEmpty(contextRoot)) {
                    deployParams.setContextRoot("/" + name);
                } else if (!contextRoot.startsWith("/")) {
                    deployParams.setContextRoot("/" + contextRoot);
                }
            }
            manager.setState(ApplicationStateInfo.INITIALIZED);
        } finally {
            unlock();
        }
    }

    /**
     * Starts the application; nothing is done if it is started. On failure what was started is
     * taken away again and the state is START_FAILED.
     */
    public DeploymentContext load(String name) throws ApplicationNotFoundException {
        lock();
        try {
            AppDeployManager manager = manager(name);
            // Made before the STARTED check, so a started application still gets a context, one
            // with no exceptions.
            DeploymentContext context = new DeploymentContext(manager.getDeployParams());
            if (manager.getState() == ApplicationStateInfo.STARTED) {
                return context;
            }
            // The context is the thread's only during the load, so code run by manager.load() can
            // reach it; the thread's earlier context is put back in the finally block.
            DeploymentContext previous = DeploymentContext.getThreadContextInstance();
            DeploymentContext.setThreadContextInstance(context);
            long begin = System.currentTimeMillis();
            try {
                manager.setState(ApplicationStateInfo.STARTING);
                manager.fireLifecycleEvent(Phase.LOADING);
                manager.load();
                manager.setState(ApplicationStateInfo.STARTED);
                manager.fireLifecycleEvent(Phase.LOADED);
                _logger.info(String.format("Application %s started in %d ms.", name, System.currentTimeMillis() - begin));
            } catch (Exception | LinkageError e) {
                // Takes away what was started. Its errors are logged only at FINE; the context
                // keeps the exception of the load.
                for (Throwable error : manager.unload()) {
                    _logger.log(Level.FINE, "While stopping the failed application " + name, error);
                }
                // The state is set before EXCEPTION is fired, so listeners see START_FAILED.
                manager.setState(ApplicationStateInfo.START_FAILED);
                context.addException(e);
                manager.fireLifecycleEvent(Phase.EXCEPTION);
            } finally {
                DeploymentContext.setThreadContextInstance(previous);
            }
            return context;
        } finally {
            unlock();
        }
    }

    /**
     * Stops the application. Failures are kept in the context and the state is STOP_FAILED.
     */
    public DeploymentContext unload(String name) throws ApplicationNotFoundException {
        lock();
        try {
            AppDeployManager manager = manager(name);
            DeploymentContext context = new DeploymentContext(manager.getDeployParams());
            DeploymentContext previous = DeploymentContext.getThreadContextInstance();
            DeploymentContext.setThreadContextInstance(context);
            try {
                manager.setState(ApplicationStateInfo.STOPPING);
                manager.fireLifecycleEvent(Phase.UNLOADING);
                List<Throwable> errors = manager.unload();
                // Only an empty error list counts as stopped; any error gives STOP_FAILED, and
                // every error goes into the context.
                if (errors.isEmpty()) {
                    manager.setState(ApplicationStateInfo.STOPPED);
                    manager.fireLifecycleEvent(Phase.UNLOADED);
                } else {
                    context.getExceptions().addAll(errors);
                    manager.setState(ApplicationStateInfo.STOP_FAILED);
                    manager.fireLifecycleEvent(Phase.EXCEPTION);
                }
            } finally {
                DeploymentContext.setThreadContextInstance(previous);
            }
            return context;
        } finally {
            unlock();
        }
    }

    /**
     * Stops the application if it is loaded, forgets it and removes its passivated sessions and
     * client stubs. Its own files stay: they are the caller's.
     */
    public DeploymentContext undeploy(String name) throws ApplicationNotFoundException {
        lock();
        try {
            AppDeployManager manager = manager(name);
            DeploymentContext context = new DeploymentContext(manager.getDeployParams());
            // Only a loaded application is stopped. Its unload errors are copied into this
            // context, and undeploying goes on regardless.
            if (manager.isLoaded()) {
                context.getExceptions().addAll(unload(name).getExceptions());
            }
            // The manager is kept in a local, so its state can still be set and its listeners told
            // after it is no longer registered. getAppStateInfo already reports UNDEPLOYED from
            // here.
            managers().remove(name);
            clearPassivatedFiles(name);
            clearClientStubs(name);
            manager.setState(ApplicationStateInfo.UNDEPLOYED);
            manager.fireLifecycleEvent(Phase.UNDEPLOYED);
            _logger.info(String.format("Application %s undeployed.", name));
            return context;
        } finally {
            unlock();
        }
    }

    /**
     * Stops every loaded application, the last registered first; failures are logged.
     */
    public void unloadAll() {
        lock();
        try {
            List<String> names = findAllAppNames();
            // findAllAppNames returns a copy, so reversing it leaves the registration order of the
            // map untouched.
            Collections.reverse(names);
            for (String name : names) {
                AppDeployManager manager = managers().get(name);
                // Looked up again, so names removed meanwhile and applications not loaded are
                // skipped.
                if (manager == null || !manager.isLoaded()) {
                    continue;
                }
                try {
                    for (Throwable e : unload(name).getExceptions()) {
                        _logger.log(Level.WARNING, "Exception occurred while stopping application " + name, e);
                    }
                } catch (ApplicationNotFoundException e) {
                    // gone meanwhile
                }
            }
        } finally {
            unlock();
        }
    }

    /**
     * Registers, initialises and (when enabled) loads the application.
     *
     * @return the context of the load, whose parameters are the adjusted ones
     */
    public DeploymentContext deployApp(DeploymentParameters deployParams)
            throws ApplicationAlreadyExistsException, DeploymentException {
        return deployApp(deployParams, null);
    }

    /**
     * As {@link #deployApp(DeploymentParameters)}, the listeners being told of the application's
     * lifecycle from its first load on. If it cannot be initialised it is not kept.
     */
    public DeploymentContext deployApp(DeploymentParameters deployParams,
            List<? extends ApplicationLifecycleListener> listeners)
            throws ApplicationAlreadyExistsException, DeploymentException {
        lock();
        try {
            // A taken name throws here, before anything of the existing application is touched.
            registerApp(deployParams);
            AppDeployManager manager = managers().get(deployParams.getName());
            // Added before init and load, so the listeners see LOADING of the first load.
            manager.addListeners(listeners);
            try {
                init(deployParams.getName());
                // Disabled: initialised but not loaded. The context returned is new and holds no
                // exceptions.
                if (!deployParams.isEnabled()) {
                    return new DeploymentContext(deployParams);
                }
                // A failed load does not throw: the application stays registered, START_FAILED,
                // with the failure in the returned context.
                return load(deployParams.getName());
            } catch (ApplicationNotFoundException e) {
                throw new DeploymentException(e.getMessage(), e);
            } catch (DeploymentException e) {
                // Only an init failure unregisters the application, so its name can be deployed
                // again.
                managers().remove(deployParams.getName());
                throw e;
            }
        } finally {
            unlock();
        }
    }

    /** @return the application's parameters, or null if there is no such application */
    public DeploymentParameters getDeploymentParameters(String name) {
        AppDeployManager manager = managers().get(name);
        return manager == null ? null : manager.getDeployParams();
    }

    /** Replaces the parameters of the application, used from its next load on. */
    public void setDeploymentParameters(String name, DeploymentParameters deployParams) throws ApplicationNotFoundException {
        lock();
        try {
            manager(name).setDeployParams(deployParams);
        } finally {
            unlock();
        }
    }

    /** The names of the registered applications, in the order they were registered. */
    public List<String> findAllAppNames() {
        Map<String, AppDeployManager> managers = managers();
        // Iterating a synchronizedMap's key set requires holding the map's own monitor. The
        // deployment lock does not cover callers that use the map directly.
        synchronized (managers) {
            return new ArrayList<String>(managers.keySet());
        }
    }

    /** @return the application's state; UNDEPLOYED if there is no such application */
    public ApplicationStateInfo getAppStateInfo(String name) {
        AppDeployManager manager = managers().get(name);
        return manager == null ? ApplicationStateInfo.UNDEPLOYED : manager.getState();
    }

    /** As {@link #discoverModuleType(File, boolean)} without taking a plain jar for a library. */
    public ModuleType discoverModuleType(File file) throws UnknownModuleTypeException, UnsupportedModuleTypeException {
        return discoverModuleType(file, false);
    }

    /**
     * Tells the module type of an archive by its extension (.ear, .war, .rar; a .jar is an EJB
     * module if it holds enterprise beans) and of a directory by its content (META-INF/application.xml,
     * WEB-INF, META-INF/ra.xml, beans) or its name's extension.
     *
     * @param plainJarAsLibrary whether a jar or directory without beans is a library module; if
     *            not it is refused
     * @throws UnknownModuleTypeException if the file does not exist, is no archive of these
     *             kinds, or cannot be read
     * @throws UnsupportedModuleTypeException for a plain jar that is not taken as a library
     */
    public ModuleType discoverModuleType(File file, boolean plainJarAsLibrary)
            throws UnknownModuleTypeException, UnsupportedModuleTypeException {
        // Lower-cased, so the case of the file name does not matter.
        String extension = StringUtils.getExtension(file.getName()).toLowerCase();
        try {
            if (file.isDirectory()) {
                // Checked in this order: a directory with both META-INF/application.xml and
                // WEB-INF is an EAR. A directory matching none of them goes on to the bean check.
                if (".ear".equals(extension) || new File(file, "META-INF/application.xml").isFile()) {
                    return ModuleType.EAR;
                }
                if (".war".equals(extension) || new File(file, "WEB-INF").isDirectory()) {
                    return ModuleType.WEB;
                }
                if (".rar".equals(extension) || new File(file, "META-INF/ra.xml").isFile()) {
                    return ModuleType.CONNECTOR;
                }
            } else if (file.isFile()) {
                // A .jar passes this check and falls through to the bean check below.
                if (!List.of(".ear", ".war", ".rar", ".jar").contains(extension)) {
                    throw new UnknownModuleTypeException("The type of " + file + " is unknown: it is no .ear, .war, .rar or .jar.");
                }
                // Opening and closing only proves the file is a readable zip archive; otherwise
                // the IOException becomes UnknownModuleTypeException.
                new JarFile(file).close();
                if (".ear".equals(extension)) {
                    return ModuleType.EAR;
                } else if (".war".equals(extension)) {
                    return ModuleType.WEB;
                } else if (".rar".equals(extension)) {
                    return ModuleType.CONNECTOR;
                }
            } else {
                throw new UnknownModuleTypeException(file + " does not exist.");
            }
            // Reached only for a .jar file or for a directory matching none of the checks above.
            if (DeployUtils.containsEnterpriseBeans(file)) {
                return ModuleType.EJB;
            }
        } catch (IOException e) {
            throw new UnknownModuleTypeException("Cannot read " + file + ": " + e.getMessage(), e);
        }
        if (plainJarAsLibrary) {
            return ModuleType.LIBRARY;
        }
        throw new UnsupportedModuleTypeException(file + " holds no enterprise beans; deploy it as a library.");
    }

    /**
     * The context root a web module names in its META-INF/context.xml (the path attribute of
     * Context).
     *
     * @param file the module's directory or war
     * @return the context root, or null if it names none
     */
    public String getContextRoot(File file) throws IOException {
        try {
            Document document;
            if (file.isDirectory()) {
                File contextXml = new File(file, "META-INF/context.xml");
                if (!contextXml.isFile()) {
                    return null;
                }
                try (InputStream in = Files.newInputStream(contextXml.toPath())) {
                    document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                }
            } else {
                try (JarFile war = new JarFile(file)) {
                    ZipEntry entry = war.getEntry("META-INF/context.xml");
                    if (entry == null) {
                        return null;
                    }
                    try (InputStream in = war.getInputStream(entry)) {
                        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                    }
                }
            }
            // Read from the root element, whatever its name.
            String path = document.getDocumentElement().getAttribute("path");
            // getAttribute gives "" for a missing attribute, so a missing path and an empty one
            // both give null.
            return path.isEmpty() ? null : path;
        } catch (IOException e) {
            // Rethrown as it is, so the catch below does not wrap it; parser and
            // parser-configuration failures become IOException.
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read the context of " + file, e);
        }
    }

    /**
     * The version in a module's name after "##": "shop##2.war" is version 2; "" if none.
     */
    public String getVersion(File file) {
        // "shop##2.war" gives "shop##2", marker 4, version "2". The first marker counts: "a##b##c"
        // gives "b##c"; "shop##" gives "".
        String name = StringUtils.stripExtension(file.getName());
        int marker = name.indexOf(VERSION_MARKER);
        return marker < 0 ? "" : name.substring(marker + VERSION_MARKER.length());
    }

    /** Removes the files of the application's passivated sessions. */
    public void clearPassivatedFiles(String name) {
        FileUtils.deleteQuietly(new File(ServerDeployContext.getInstance().getDeployConfig().getPassivationLocation(), name));
    }

    /** Removes the client stubs made for the application. */
    public void clearClientStubs(String name) {
        FileUtils.deleteQuietly(new File(ServerDeployContext.getInstance().getDeployConfig().getClientStubLocation(), name));
    }
}
