/*
 * Deploys a web module by first finding the running web container and resolving every target host,
 * then building one context per host with createContext and adding it to that host. If any host is
 * named but missing, nothing has been created yet. If a context fails to start or an exception
 * escapes, every context added so far is removed through undeploy before the error is rethrown.
 * sessionManager gives createContext an optional session manager built from the server
 * configuration.
 */
package com.talvazo.enterprise.appserv.deployment.manager;

import com.talvazo.enterprise.appserv.deployment.common.DeploymentParameters;
import com.talvazo.enterprise.appserv.deployment.common.utils.DeploymentContextUtils;
import com.talvazo.enterprise.appserv.deployment.exception.DeploymentException;
import com.talvazo.enterprise.appserv.deployment.utils.StringUtils;
import com.talvazo.enterprise.appserver.serverbeans.web.SessionManager;
import com.talvazo.enterprise.appserver.serverbeans.web.WebContainer;
import com.talvazo.enterprise.ejb.util.LogCategory;
import com.talvazo.enterprise.web.BESWebContainer;
import com.talvazo.enterprise.web.BeanInspectUtils;
import com.talvazo.enterprise.web.PEWebContainer;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Manager;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Constants;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Puts a web module into the embedded web container: a context under its context root on each of
 * its virtual servers (the default host when none is named), reading its WEB-INF/web.xml and
 * annotations, with a default servlet for its static files. Its class loader's parent is the one
 * given (the applications' class loader, or that of its EAR), so it sees the server's classes.
 */
final class WebModuleDeployer {

    private static final Logger _logger = Logger.getLogger(LogCategory.DEPLOYMENT.createChild("web").getName());

    private WebModuleDeployer() {
    }

    /**
     * @param docBase the unpacked module, or a war file
     * @return the started contexts
     */
    static List<Context> deploy(DeploymentParameters params, File docBase, String contextRoot, ClassLoader parent)
            throws DeploymentException {
        BESWebContainer web = PEWebContainer.getPEWebContainer();
        if (web == null) {
            throw new DeploymentException("No web container is running: " + docBase + " cannot be deployed");
        }
        // The engine of the server's first service holds the virtual servers as its child hosts.
        Engine engine = web.getServer().findServices()[0].getContainer();
        List<Host> hosts = new ArrayList<Host>();
        if (StringUtils.isNullOrEmpty(params.getVirtualServer())) {
            hosts.add((Host) engine.findChild(engine.getDefaultHost()));
        } else {
            // A list such as "server1, server2" gives the trimmed ids "server1" and "server2". All
            // are resolved before any context is built.
            for (String id : params.getVirtualServer().split(",")) {
                Host host = (Host) engine.findChild(id.trim());
                if (host == null) {
                    throw new DeploymentException("No virtual server " + id.trim());
                }
                hosts.add(host);
            }
        }
        List<Context> contexts = new ArrayList<Context>();
        try {
            for (Host host : hosts) {
                // Each host gets its own context, because a Tomcat context belongs to exactly one
                // parent.
                Context context = createContext(params, docBase, contextRoot, parent, web);
                host.addChild(context);
                // The context is recorded before its state is checked, so a context that failed to
                // start is also removed during rollback.
                contexts.add(context);
                if (!context.getState().isAvailable()) {
                    throw new DeploymentException("Web module " + docBase + " failed to start at "
                            + context.getName() + " on " + host.getName());
                }
            }
        } catch (DeploymentException | RuntimeException e) {
            for (Context context : contexts) {
                undeploy(context);
            }
            throw e instanceof DeploymentException ? (DeploymentException) e
                    : new DeploymentException("Cannot deploy " + docBase + ": " + e.getMessage(), e);
        }
        return contexts;
    }

    /** Stops and removes the context. */
    static void undeploy(Context context) {
        // Only call this on a context that deploy has already added to a host; that host is its
        // parent.
        context.getParent().removeChild(context);
    }

    private static Context createContext(DeploymentParameters params, File docBase, String contextRoot,
            ClassLoader parent, BESWebContainer web) throws DeploymentException {
        // null or "/" gives the root path "", "shop" gives "/shop", and "/shop" is kept as it is.
        String path = contextRoot == null || contextRoot.equals("/") ? "" : contextRoot;
        if (!path.isEmpty() && !path.startsWith("/")) {
            path = "/" + path;
        }
        String version = params.getVersion() == null ? "" : params.getVersion();
        StandardContext context = new StandardContext();
        context.setPath(path);
        context.setWebappVersion(version);
        // Path "/shop" with version "2" is named "/shop##2", so versions of one path get distinct
        // names on a host.
        context.setName(version.isEmpty() ? path : path + "##" + version);
        context.setDocBase(docBase.getAbsolutePath());
        // A war docBase is served from the archive without being unpacked.
        context.setUnpackWAR(false);
        context.setParentClassLoader(parent);
        WebappLoader loader = new WebappLoader();
        // With delegate true the parent loader is searched before the module's own classes.
        loader.setDelegate(params.isDelegate());
        context.setLoader(loader);
        context.setXmlValidation(DeploymentContextUtils.isValidateXml());
        context.setTldValidation(DeploymentContextUtils.isValidateTld());
        StandardJarScanner jarScanner = new StandardJarScanner();
        // Only the module's own jars are scanned, not the jars on the class path.
        jarScanner.setScanClassPath(false);
        context.setJarScanner(jarScanner);
        ContextConfig config = new ContextConfig();
        // No global web.xml is merged. That is why the default servlet, the welcome file and the
        // MIME mappings are added by hand below.
        config.setDefaultWebXml(Constants.NoDefaultWebXml);
        context.addLifecycleListener(config);

        Wrapper defaultServlet = context.createWrapper();
        defaultServlet.setName("default");
        defaultServlet.setServletClass("org.apache.catalina.servlets.DefaultServlet");
        defaultServlet.addInitParameter("listings", "false");
        defaultServlet.setLoadOnStartup(1);
        // Overridable lets a servlet named "default" or a "/" mapping in the module's web.xml
        // replace this one.
        defaultServlet.setOverridable(true);
        context.addChild(defaultServlet);
        context.addServletMappingDecoded("/", "default");
        context.addWelcomeFile("index.html");
        Tomcat.addDefaultMimeTypeMappings(context);

        // With no manager returned, the context keeps Tomcat's own.
        Manager manager = sessionManager(params.getSessionManager(), web);
        if (manager != null) {
            context.setManager(manager);
        }
        return context;
    }

    /** The session manager of that name in the configuration, or null for Tomcat's default. */
    private static Manager sessionManager(String name, BESWebContainer web) throws DeploymentException {
        WebContainer webBean = web.getContext().getConfigBean().getWebContainer();
        if (StringUtils.isNullOrEmpty(name) || webBean == null || webBean.getSessionManagers() == null) {
            return null;
        }
        // The first entry with the given name and a non-empty class name is used. Matching entries
        // without a class name are skipped.
        for (SessionManager bean : webBean.getSessionManagers()) {
            if (name.equals(bean.getName()) && !StringUtils.isNullOrEmpty(bean.getClassName())) {
                try {
                    // The class is loaded through the common class loader, not the module's, and
                    // is built with its no-argument constructor.
                    Manager manager = (Manager) Class.forName(bean.getClassName(), true,
                            web.getContext().getCommonClassLoader()).getDeclaredConstructor().newInstance();
                    if (bean.getManagerProperties() != null) {
                        BeanInspectUtils.transmitProperties(manager, bean.getManagerProperties().getProperties());
                    }
                    return manager;
                } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
                    // Thrown from inside createContext, this also makes deploy remove the contexts
                    // already added for earlier hosts.
                    throw new DeploymentException("Cannot create session manager " + name, e);
                }
            }
        }
        // An unknown name falls back to the default instead of failing the deployment.
        _logger.warning("No session manager " + name + " in the configuration; the web container's default is used");
        return null;
    }
}
